/*
 * Checks that ModelInfo.Save stores the models JSON without its plain text showing on disk, and
 * that LoadAndParse reads it back into ModelInfo objects and sets the static ServerTime from the
 * "date" field. A response without a "models" array makes Parse throw, while LoadAndParse turns
 * the same failure into null.
 */
package io.dranedex.viewer.android.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import io.dranedex.viewer.android.engine.vrgui.ModelInfoParsingException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models response is kept encrypted on disk and read back into ModelInfo[]. */
@RunWith(RobolectricTestRunner.class)
public class ModelInfoTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void savedModelsReadBackFromEncryptedFile() throws Exception {
        File f = new File(dir.getRoot(), "models");
        ModelInfo.Save(f, "{\"date\":1700,\"models\":[{\"name\":\"Hall\",\"description\":\"d\",\"mirrored\":true,"
                + "\"data\":\"h.geom\",\"texture\":\"h.tex\",\"paidTo\":1800}]}");
        // Decoding as ISO_8859_1 maps each byte to exactly one char, so a plain copy of the name
        // anywhere in the file would be found.
        assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("Hall"));
        // ServerTime is static; clearing it first shows that the 1700 checked next comes from this
        // file.
        ModelInfo.ServerTime = 0;
        ModelInfo[] models = ModelInfo.LoadAndParse(f);
        assertEquals(1700, ModelInfo.ServerTime);
        ModelInfo m = models[0];
        // The JSON keys land in differently named fields: description in details, mirrored in
        // mirror, data and texture in the two file names, and paidTo in expirationTime, which
        // boxes as a Long and so is compared with 1800L.
        assertArrayEquals(new Object[]{1, "Hall", "d", true, "h.geom", "h.tex", 1800L},
                new Object[]{models.length, m.name, m.details, m.mirror, m.geometryFile, m.texturesFile, m.expirationTime});
    }

    @Test
    public void unreadableModelsGiveNull() {
        String bad = "{\"date\":1700}";
        assertThrows(ModelInfoParsingException.class, () -> ModelInfo.Parse(bad));
        File f = new File(dir.getRoot(), "models");
        ModelInfo.Save(f, bad);
        // The file holds the same unparseable response, so loading must report null instead of
        // throwing.
        assertNull(ModelInfo.LoadAndParse(f));
    }
}
