/*
 * Calls two helpers of RemoteDebuggingHttpCommandsHandler directly, without a server: a
 * case-insensitive, URL-decoded lookup in a query string, and the folder name for an iOS version
 * and architecture.
 */
package daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RemoteDebuggingHttpCommandsHandlerTest {

    private final RemoteDebuggingHttpCommandsHandler handler = new RemoteDebuggingHttpCommandsHandler(false);

    @Test
    void queryParametersIgnoreCaseAndAreDecoded() {
        // "%2F" decodes to "/" and "%20" to a space; "empty=" has no value and yields null, the
        // same as a missing key or a null query.
        String query = "command=start&agentPath=%2Fa%20b&UDID=u1&empty=";
        assertEquals("/a b", handler.getQueryParameterValueIgnoreCase(query, "agentpath"));
        assertEquals("u1", handler.getQueryParameterValueIgnoreCase(query, "udid"));
        assertNull(handler.getQueryParameterValueIgnoreCase(query, "empty"));
        assertNull(handler.getQueryParameterValueIgnoreCase(query, "missing"));
        assertNull(handler.getQueryParameterValueIgnoreCase(null, "udid"));
    }

    @Test
    void onlyArm64eIsAppendedToTheSymbolsFolder() {
        // Only arm64e adds a suffix to the name; arm64 and a null architecture leave the version
        // alone.
        assertEquals("17.1 arm64e", handler.getExpectedDirName("17.1", "arm64e"));
        assertEquals("17.1", handler.getExpectedDirName("17.1", "arm64"));
        assertEquals("17.1", handler.getExpectedDirName("17.1", null));
    }
}
