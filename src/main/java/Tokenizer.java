/**
 * Splits a text at each occurrence of a delimiter string. The text after the last delimiter is
 * the last token; nextToken then returns null.
 */
public final class Tokenizer {
    private final String text;
    private final String delimiter;
    private int position = 0;

    public Tokenizer(String text, String delimiter) {
        this.text = text;
        this.delimiter = delimiter;
    }

    public final String nextToken() {
        if (this.position > this.text.length()) {
            return null;
        }
        int end = this.text.indexOf(this.delimiter, this.position);
        if (end == -1) {
            end = this.text.length();
        }
        String token = this.text.substring(this.position, end);
        this.position = end + this.delimiter.length();
        return token;
    }
}
