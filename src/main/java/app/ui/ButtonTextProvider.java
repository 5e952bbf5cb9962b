package app.ui;

/**
 * Text for dialog buttons. The app's dialogs show the label as the resources give it, so every
 * form hands the text on unchanged.
 */
public final class ButtonTextProvider {

    private ButtonTextProvider() {
    }

    public static CharSequence toButtonText(CharSequence text) {
        return text;
    }

    public static CharSequence getButtonText(CharSequence text) {
        return toButtonText(text);
    }

    public static CharSequence format(CharSequence text) {
        return toButtonText(text);
    }

    public static CharSequence styled(CharSequence text) {
        return toButtonText(text);
    }
}
