package unnamed;

/**
 * One quiz question: its text and the texts of its options, in the order the server sends them.
 */
public class Question {
    private final String text;
    private final String[] options;

    public Question(String text, String[] options) {
        this.text = text;
        this.options = options;
    }

    public String getText() {
        return text;
    }

    public String[] getOptions() {
        return options;
    }
}
