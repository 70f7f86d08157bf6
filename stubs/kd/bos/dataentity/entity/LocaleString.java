// Stand-in for the host platform's localized text: holds one text for every locale.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    /**
     * This stub returns the same text for any locale, while the platform class returns the text
     * for the current language.
     */
    public String getLocaleValue() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && Objects.equals(text, ((LocaleString) other).text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
