/*
 * Tests of MobileCubesClientApiHandler's error paths. A wrong password makes the server answer
 * with status 403; Request turns this into an exception of "HTTP " plus the status and the
 * server's error text, and no favorites buffer is kept. Settings that fail IsValid make Request
 * throw before any connection is opened.
 */
package at.ralravex.mobilecubesandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileCubesClientApiHandlerTest extends CubesStandIn {

	@Test
	public void aRefusedCallThrowsTheServersExceptionAndKeepsNoBuffer() throws Exception {
		login("anna", "falsch");
		try {
			MobileCubesClientApiHandler.RefreshFavoritesBuffer(app);
			fail();
		} catch (Exception ex) {
			assertEquals("HTTP 403: Anmeldung fehlgeschlagen: Benutzername oder Passwort falsch.", ex.getMessage());
		}
		// RefreshBuffer writes only after Fetch returns, so the file was never created and
		// ReadBuffer gives null.
		assertNull(MobileCubesClientApiHandler.GetFavoritesFromBuffer(app));
	}

	@Test
	public void invalidSettingsAreNotSent() {
		MobileCubesSettings settings = new MobileCubesSettings();
		settings.UserName = "anna";
		// The address has no scheme, so the third check in IsValid fails.
		settings.Url = "127.0.0.1:" + port;
		assertFalse(settings.IsValid());
		assertEquals("URL muss mit http:// oder https:// beginnen.", settings.ErrorHint);
		settings.Save(app);

		try {
			MobileCubesClientApiHandler.RefreshUserBuffer(app);
			fail();
		} catch (Exception ex) {
			assertEquals("Einige Einstellungen sind ungültig: URL muss mit http:// oder https:// beginnen.", ex.getMessage());
		}
	}
}
