/*
 * Runs the app's file synchronization, its paid-to expiry rule and the storing of the models
 * response under Robolectric, against the local backend that TestApp starts before the class. A
 * test builds a models JSON with response() and parses it into ModelInfo objects through
 * ModelResponseParameters. It then runs SynchronizationModel's download task through sync(), which
 * blocks in waitFor until the delegate hands over a result, and checks the models directory, where
 * downloads are expected under Utils.MD5 of their URL. Before each test TestApp.resetApp drops the
 * app's shared models and restores free space.
 */
package io.dranedex.viewer.android.regular;

import static io.dranedex.viewer.android.regular.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import io.dranedex.viewer.android.engine.ModelInfo;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.regular.Utils.UiUtil;
import io.dranedex.viewer.android.regular.dataModel.DownloadFilesTaskResult;
import io.dranedex.viewer.android.regular.dataModel.ModelResponseParameters;
import io.dranedex.viewer.android.regular.dataModel.SynchronizationModel;
import io.dranedex.viewer.android.regular.dataModel.UserDataModel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The file sync decisions, the expiry rule and the stored models response, against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest extends TestApp {

    private Application app;
    private File models;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        models = new File(UiUtil.getModelsDirectory(app));
    }

    private String url(String file) {
        // backendPort is set by TestApp.startBackend. Stored names are hashes of this exact
        // string, so expected names match only when the URL is built the same way as in the
        // response.
        return "http://127.0.0.1:" + TestApp.backendPort + "/files/" + file;
    }

    /** A models response of the stand-in's form: the server time, then name, files, paid-to time. */
    private JSONObject response(long date, Object... models) throws Exception {
        JSONObject json = new JSONObject().put("date", date);
        // Arguments after date come in groups of four, and a count that is not a multiple of four
        // throws ArrayIndexOutOfBoundsException. For example, response(100, "A", "a.geom",
        // "a.tex", 200) gives date 100 and one models entry with data url("a.geom"), texture
        // url("a.tex") and paidTo 200.
        for (int i = 0; i < models.length; i += 4) {
            json.append("models", new JSONObject().put("name", models[i]).put("mirrored", false)
                    .put("data", url((String) models[i + 1])).put("texture", url((String) models[i + 2]))
                    .put("paidTo", models[i + 3]));
        }
        return json;
    }

    private DownloadFilesTaskResult sync(ModelInfo[] infos) throws Exception {
        DownloadFilesTaskResult[] result = new DownloadFilesTaskResult[1];
        SynchronizationModel.getSharedModel(app).createDownloadFilesTask(infos, app,
                new SynchronizationModel.DownloadFilesTaskDelegate() {
                    public void onProgressStarted() {
                    }

                    public void onDownloadTaskComplete(DownloadFilesTaskResult r) {
                        result[0] = r;
                    }

                    public void onDownloadProgress(long estimatedSize, long completedSize) {
                    }

                    public void onProgressCompleted() {
                    }
                }).execute();
        // waitFor idles the main looper between checks so callbacks posted there can run, and it
        // fails the test after 15 seconds without a result.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(models, name).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void syncDownloadsMissingKeepsPresentAndDeletesStaleAndExpiredFiles() throws Exception {
        // At server time 100, Broken model (paid to 200) is current, and Missing on server points
        // at gone.geom. Expired model is paid to exactly 100, which the assertions expect to count
        // as expired, and it shares broken.tex as its data file.
        ModelInfo[] infos = ModelResponseParameters.parseResponse(response(100,
                "Broken model", "broken.geom", "broken.tex", 200,
                "Missing on server", "gone.geom", "broken.tex", 200,
                "Expired model", "broken.tex", "expired.tex", 100)).getModelInfos();
        models.mkdirs();
        write(Utils.MD5(url("broken.tex")), "kept");
        write(Utils.MD5(url("expired.tex")), "expired");
        // Not named after any URL hash, so the sync is expected to delete it.
        write("leftover.part", "stale");

        DownloadFilesTaskResult result = sync(infos);

        assertEquals(DownloadFilesTaskResult.Status.Completed, result.getStatus());
        // One download succeeds (broken.geom) and one fails (gone.geom). broken.tex is already on
        // disk and expired.tex belongs only to the expired model, so neither is counted.
        assertEquals(1, (int) result.getSuccessfullFilesCount());
        assertEquals(1, (int) result.getFailedFilesCount());
        String[] names = models.list();
        Arrays.sort(names);
        String[] expected = {Utils.MD5(url("broken.geom")), Utils.MD5(url("broken.tex"))};
        Arrays.sort(expected);
        assertArrayEquals(expected, names);
        assertArrayEquals(Files.readAllBytes(new File(TestApp.backendData, "files/broken.geom").toPath()),
                Files.readAllBytes(new File(models, Utils.MD5(url("broken.geom"))).toPath()));
        // Still holding "kept" shows the file already present was not fetched again.
        assertEquals("kept", new String(Files.readAllBytes(new File(models, Utils.MD5(url("broken.tex"))).toPath()), "UTF-8"));
    }

    @Test
    public void filesInAFolderWithANonAsciiNameAreStoredUnderTheirOwnNames() {
        // Only checks that the two URLs hash to different names, so the two files get separate
        // entries in the models directory.
        assertNotEquals(Utils.MD5(url("модель/a.geom")), Utils.MD5(url("модель/b.geom")));
    }

    @Test
    public void tooLittleSpaceDownloadsNothing() throws Exception {
        // Overrides the 1 << 20 blocks that TestApp.reset registers: 100 blocks in total, 10 free
        // and 10 available, which the test expects to be too few for the model's two files.
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 10, 10);
        ModelInfo[] infos = ModelResponseParameters.parseResponse(response(100,
                "Broken model", "broken.geom", "broken.tex", 200)).getModelInfos();

        DownloadFilesTaskResult result = sync(infos);

        assertEquals(DownloadFilesTaskResult.Status.InsufficientSpace, result.getStatus());
        // Both files of the one model count as failed, and nothing is written.
        assertEquals(2, (int) result.getFailedFilesCount());
        assertEquals(0, models.list().length);
    }

    @Test
    public void storedResponseIsEncryptedAndReadBackWithItsServerTime() throws Exception {
        // At server time 150, Current (paid to 200) is live, while Expired is paid to exactly 150
        // and is not.
        UserDataModel.getSharedModel(app).storeModelsResponse(response(150,
                "Current", "a.geom", "a.tex", 200, "Expired", "b.geom", "b.tex", 150));
        // The preferences copy must not show a model name as plain text.
        assertFalse(app.getSharedPreferences("userdata", Context.MODE_PRIVATE).getString("models", "").contains("Current"));
        // item_info holds readable names of live models only.
        String itemInfo = new String(Files.readAllBytes(new File(app.getFilesDir(), "item_info").toPath()), "UTF-8");
        assertTrue(itemInfo.contains("Current"));
        assertFalse(itemInfo.contains("Expired"));

        // Drops the shared models so the next getSharedModel reads storage afresh. ServerTime is
        // zeroed so the last check shows that the stored date was restored.
        TestApp.reset();
        ModelInfo.ServerTime = 0;
        ModelResponseParameters params = UserDataModel.getSharedModel(app).getStoredModelResponseParameters();
        // The stored response keeps both models, Expired included, although item_info leaves it
        // out. The expected text assumes ModelInfo's toString gives the name.
        assertEquals("[Current, Expired]", Arrays.toString(params.getModelInfos()));
        assertEquals(150, ModelInfo.ServerTime);
    }
}
