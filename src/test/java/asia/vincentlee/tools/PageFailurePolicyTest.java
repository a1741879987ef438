package asia.vincentlee.tools;

import static asia.vincentlee.tools.PageFailurePolicy.display;
import static asia.vincentlee.tools.PageFailurePolicy.sameDocument;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public final class PageFailurePolicyTest {
    private static final String PAGE = "https://class.toolbox.example/?tool=1";

    @Test public void sameDocumentComparesWhatNamesThePage() {
        assertTrue(sameDocument(PAGE, "https://class.toolbox.example:443/?tool=1#top"));
        assertTrue(sameDocument("https://class.toolbox.example", "https://class.toolbox.example/"));
        assertFalse(sameDocument(PAGE, "https://class.toolbox.example/?tool=3"));
        assertFalse(sameDocument(PAGE, "https://class.toolbox.example:8443/?tool=1"));
        assertFalse(sameDocument(PAGE, "https://class toolbox/"));
    }

    @Test public void displayOnlyForTheMainFrameOfThatPage() {
        assertTrue(display(true, "net::ERR_CONNECTION_REFUSED", PAGE, PAGE));
        assertFalse(display(false, "net::ERR_CONNECTION_REFUSED", PAGE, PAGE));
        assertFalse(display(true, "net::ERR_ABORTED", PAGE, PAGE));
        assertFalse(display(true, "net::ERR_FAILED", PAGE, "https://class.toolbox.example/other"));
    }
}
