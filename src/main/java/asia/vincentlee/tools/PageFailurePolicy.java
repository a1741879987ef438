package asia.vincentlee.tools;

import java.net.URI;
import java.util.Objects;

public final class PageFailurePolicy {
    public static boolean sameDocument(String expectedUrl, String actualUrl) {
        try {
            URI expected = new URI(expectedUrl);
            URI actual = new URI(actualUrl);
            return Objects.equals(expected.getScheme(), actual.getScheme())
                    && Objects.equals(expected.getHost(), actual.getHost())
                    && port(expected) == port(actual)
                    && path(expected).equals(path(actual))
                    && Objects.equals(expected.getRawQuery(), actual.getRawQuery());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int port(URI uri) { return uri.getPort() == -1 ? 443 : uri.getPort(); }
    private static String path(URI uri) {
        return uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    }

    public static boolean display(boolean mainFrame, String description, String expectedUrl, String failingUrl) {
        if (!mainFrame) return false;
        if (description != null && description.contains("ERR_ABORTED")) return false;
        return sameDocument(expectedUrl, failingUrl);
    }
}
