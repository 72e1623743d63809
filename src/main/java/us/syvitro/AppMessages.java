/*
 * Text constants; StoreHelper shows appNotFound when no store page can open.
 */
package us.syvitro;

/**
 * Fixed message texts.
 */
public final class AppMessages {

    private AppMessages() {
    }

    public static final class Errors {
        public static final String appNotFound = "App not found";

        private Errors() {
        }
    }
}
