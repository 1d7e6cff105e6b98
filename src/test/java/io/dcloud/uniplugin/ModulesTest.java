package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniHost;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Calls each module method through the registration, as the host stand-in does, against an
 * embedded FTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test starts
     * with an empty server home.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FtpServer server;
    private File home;
    /**
     * Holds the port the listener actually bound, which ftp() puts into each call's parameters.
     */
    private int port;
    private Context context;
    /**
     * The local folder the tests expect downloads, listings and removals to use.
     */
    private File downloads;
    /**
     * Maps each registered module name, such as "FtpModule", to its instance, in registration
     * order.
     */
    private Map<String, UniModule> modules;

    @Before
    public void setUp() throws Exception {
        home = temp.newFolder("home");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, so parallel runs don't clash.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("dev");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        // Without WritePermission the server refuses stores and deletes, which the tests rely on
        // for START.txt, OFFSYS.txt and deleting files after download.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // Read only after start(), because the port is bound then; before that the listener still
        // reports 0.
        port = factory.getListener("default").getPort();
        context = RuntimeEnvironment.getApplication();
        downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Loaded after the context is fetched, so each module's SDK instance holds this
        // application.
        modules = UniHost.load(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addSumsAAndBCountingMissingKeysAsZero() throws Exception {
        JSONObject reply = (JSONObject) call("AddModule.add", "{\"a\": 2, \"b\": 3}").get(0);
        assertEquals(1, reply.get("code1"));
        assertEquals(5, reply.get("result"));
        // With "a" missing, the sum is 0 + 3 = 3.
        assertEquals(3, ((JSONObject) call("AddModule.add", "{\"b\": 3}").get(0)).get("result"));
    }

    @Test
    public void getFilesListsTheDownloadFolderWithoutPartialFiles() throws Exception {
        write(new File(downloads, "a.bin"), "abc");
        write(new File(downloads, "b.bin.down"), "x");
        // Both method names are expected to list the same folder with the same entries.
        for (String call : List.of("FileModule.getFiles", "FtpModule.getDownloadFiles")) {
            List<?> files = (List<?>) only(call(call, "{}")).data;
            assertEquals(1, files.size());
            Map<?, ?> file = (Map<?, ?>) files.get(0);
            assertEquals("a.bin", file.get("name"));
            // A long 3 is expected, so a reply holding Integer 3 would fail this assert.
            assertEquals(3L, file.get("size"));
            assertEquals(new File(downloads, "a.bin").getAbsolutePath(), file.get("path"));
        }
    }

    @Test
    public void removeFileDeletesInTheDownloadFolderAndRefusesNamesLeavingIt() throws Exception {
        // This file sits beside Downloads, which is exactly where "../x" resolves from inside it.
        File outside = new File(downloads.getParentFile(), "x");
        write(outside, "keep");
        for (String module : List.of("FileModule", "FtpModule")) {
            File file = new File(downloads, "a.bin");
            write(file, "abc");
            assertTrue(only(call(module + ".removeFile", "{\"file\": \"a.bin\"}")).success);
            assertFalse(file.exists());
            assertEquals("文件路径无效", only(call(module + ".removeFile", "{\"file\": \"../x\"}")).msg);
            assertTrue(outside.exists());
        }
    }

    @Test
    public void testFetchesTheWifiManagerWithoutReplying() throws Exception {
        // An empty list means the callback was never invoked.
        assertTrue(call("FileModule.test", "{}").isEmpty());
    }

    @Test
    public void connectFailsOnAWrongPasswordThenLogsInAndRepliesWhenAlreadyConnected() throws Exception {
        JsonResult wrong = only(call("FtpModule.connect", ftp("wrong", "")));
        assertFalse(wrong.success);
        assertEquals("请求失败", wrong.msg);
        assertEquals("登陆成功", only(call("FtpModule.connect", ftp("secret", ""))).data);
        // A second connect while already logged in must still reply with the same login data.
        assertEquals("登陆成功", only(call("FtpModule.connect", ftp("secret", ""))).data);
    }

    @Test
    public void listNamesNeedsAConnectionThenListsThePath() throws Exception {
        write(new File(home, "Store/a.bin"), "1");
        // Before any connect the module has no session, so listing fails.
        assertEquals("请求失败", only(call("FtpModule.listNames", "{\"path\": \"/Store\"}")).msg);
        call("FtpModule.connect", ftp("secret", ""));
        assertArrayEquals(new String[]{"a.bin"}, (String[]) only(call("FtpModule.listNames", "{\"path\": \"/Store\"}")).data);
    }

    @Test
    public void downloadFetchesTheFileThenDeletesItOnTheServer() throws Exception {
        write(new File(home, "a.bin"), "data");
        call("FtpModule.connect", ftp("secret", ""));
        List<Object> replies = call("FtpModule.download", "{\"remoteFile\": \"a.bin\"}");
        // "data" is 4 bytes and fits one 8192-byte read, so the transfer fires exactly one
        // transferred event between started and completed.
        assertEquals(List.of("downFile:started", "downFile:transferred", "downFile:completed"), messages(replies));
        assertEquals("data", read(new File(downloads, "a.bin")));
        assertFalse(new File(downloads, "a.bin.down").exists());
        assertFalse(new File(home, "a.bin").exists());
    }

    @Test
    public void disconnectQuitsAndDropsTheClient() throws Exception {
        assertEquals("FTPClient对象为空", only(call("FtpModule.disconnect", "{}")).msg);
        call("FtpModule.connect", ftp("secret", ""));
        // After disconnect, the next listNames fails just as it does before any connect.
        assertEquals("请求成功", only(call("FtpModule.disconnect", "{}")).msg);
        assertEquals("请求失败", only(call("FtpModule.listNames", "{}")).msg);
    }

    @Test
    public void startDeviceWritesTheStartFileAndDownloadsTheBinFiles() throws Exception {
        File store = new File(home, "Store/HistoryBIN");
        write(new File(store, "a.bin"), "1");
        write(new File(store, "notes.txt"), "2");
        // The extra text starts with a comma so that it continues the JSON object built by ftp().
        List<Object> replies = call("FtpModule.startDevice", ftp("secret", ", \"sn\": \"SN42\""));
        // Earlier entries are keep-alive events; the final reply comes last.
        JsonResult last = (JsonResult) replies.get(replies.size() - 1);
        assertEquals("open", last.msg);
        assertEquals(2, last.data);
        assertEquals("1001\nSN42", read(new File(home, "START.txt")));
        assertEquals("1", read(new File(downloads, "a.bin")));
        // Only the .bin file was fetched and removed from the server; notes.txt stays behind.
        assertArrayEquals(new String[]{"notes.txt"}, store.list());
    }

    @Test
    public void closeDeviceWritesTheOffFileAndDropsTheWifiUnlessAskedNot() throws Exception {
        // Adds a configured network with a quoted SSID and makes it the current connection.
        UniHost.joinWifi(context, "device-ap");
        call("FtpModule.closeDevice", ftp("secret", ", \"sn\": \"SN42\", \"disconnectCurrentWifi\": false"));
        assertEquals("0110\nSN42", read(new File(home, "OFFSYS.txt")));
        // The quotes come from joinWifi, which stores the SSID as "\"" + ssid + "\"".
        assertEquals(List.of("\"device-ap\""), UniHost.wifiNetworks(context));
        call("FtpModule.closeDevice", ftp("secret", ", \"sn\": \"SN42\""));
        // Without the flag the network is gone, which is what removeNetwork on the current network
        // id does.
        assertTrue(UniHost.wifiNetworks(context).isEmpty());
    }

    // The rules the module methods rest on.

    @Test
    public void downloadRefusesALocalNameLeavingTheDownloadFolder() throws Exception {
        write(new File(home, "a.bin"), "data");
        call("FtpModule.connect", ftp("secret", ""));
        JsonResult reply = only(call("FtpModule.download", "{\"remoteFile\": \"a.bin\", \"localFile\": \"../a.bin\"}"));
        // For this refusal the message is carried in data, not msg.
        assertEquals("文件路径无效", reply.data);
        assertFalse(new File(downloads.getParentFile(), "a.bin").exists());
        // The remote file is kept because the download was refused before it started.
        assertTrue(new File(home, "a.bin").exists());
    }

    @Test
    public void downloadResumesAPartialFileFromItsLength() throws Exception {
        write(new File(home, "a.bin"), "0123456789");
        write(new File(downloads, "a.bin.down"), "abcd");
        call("FtpModule.connect", ftp("secret", ""));
        call("FtpModule.download", "{\"remoteFile\": \"a.bin\"}");
        // The 4-byte partial file sets the restart offset to 4, so the server sends "456789" and
        // it is appended: "abcd" + "456789" = "abcd456789".
        assertEquals("abcd456789", read(new File(downloads, "a.bin")));
        assertFalse(new File(downloads, "a.bin.down").exists());
    }

    @Test
    public void downloadKeepsTheRemoteFileWhenAskedAndSkipsAFileAlreadyThere() throws Exception {
        write(new File(home, "a.bin"), "data");
        call("FtpModule.connect", ftp("secret", ""));
        call("FtpModule.download", "{\"remoteFile\": \"a.bin\", \"delAfterDownload\": false}");
        assertTrue(new File(home, "a.bin").exists());
        assertEquals("data", read(new File(downloads, "a.bin")));
        // The local a.bin from the previous call already exists, so this download is skipped.
        assertEquals("文件已存在", only(call("FtpModule.download", "{\"remoteFile\": \"a.bin\"}")).msg);
        // Even when the download is skipped, the remote file is still deleted, because
        // delAfterDownload is not set to false here.
        assertFalse(new File(home, "a.bin").exists());
    }

    @Test
    public void startDeviceTakesEverySuffixAndTheWifiSsidForABlankSn() throws Exception {
        UniHost.joinWifi(context, "device-ap");
        File store = new File(home, "logs");
        write(new File(store, "A.BIN"), "1");
        write(new File(store, "b.dat"), "2");
        write(new File(store, "c.txt"), "3");
        // A blank sn falls back to the current Wi-Fi SSID, and hz lists the suffixes to fetch,
        // separated by commas; A.BIN matches ".bin" despite the case.
        call("FtpModule.startDevice", ftp("secret", ", \"sn\": \" \", \"path\": \"/logs\", \"hz\": \".bin,.dat\""));
        assertEquals("1001\ndevice-ap", read(new File(home, "START.txt")));
        assertEquals("1", read(new File(downloads, "A.BIN")));
        assertEquals("2", read(new File(downloads, "b.dat")));
        assertArrayEquals(new String[]{"c.txt"}, store.list());
    }

    @Test
    public void startDeviceRepliesWhenNothingListens() throws Exception {
        // With the server stopped, the connection is refused, so only the failure reply is
        // expected.
        server.stop();
        assertEquals("开机失败-ftp无法连接", only(call("FtpModule.startDevice", ftp("secret", ", \"sn\": \"SN42\""))).msg);
    }

    /** Every reply of one call, kept-alive events first, as the page's callback gets them. */
    private List<Object> call(String call, String params) throws Exception {
        List<Object> replies = new ArrayList<>();
        // Both callback kinds append to one list, so replies keep the order they were sent in.
        UniHost.call(modules, call, JSON.parseObject(params), new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                replies.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                replies.add(data);
            }
        });
        return replies;
    }

    private static JsonResult only(List<Object> replies) {
        // Fails unless the call produced exactly one reply.
        assertEquals(1, replies.size());
        return (JsonResult) replies.get(0);
    }

    private static List<String> messages(List<Object> replies) {
        List<String> messages = new ArrayList<>();
        for (Object reply : replies) {
            messages.add(((JsonResult) reply).msg);
        }
        return messages;
    }

    /**
     * The port is sent as a JSON string; more must be empty or start with a comma.
     */
    private String ftp(String password, String more) {
        return "{\"ftpHost\": \"127.0.0.1\", \"ftpPort\": \"" + port + "\", \"ftpUser\": \"dev\", \"ftpPwd\": \""
                + password + "\"" + more + "}";
    }

    private static void write(File file, String text) throws Exception {
        // Creates parent folders such as Store/HistoryBIN; the file must have a parent path.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }
}
