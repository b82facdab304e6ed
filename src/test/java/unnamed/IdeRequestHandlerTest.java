/*
 * Starts the activity for each test, which starts the file server, and talks to it over raw
 * sockets as the IDE would, keeping the session cookie between calls. Each test sets preferences
 * or files, sends /ide commands, then checks the JSON answers, the files on storage and the
 * scripts the page was given. scripts() replays those scripts in Rhino against PAGE, so a call
 * OnIDE("run","A") reads back as "run|A" and a window message reads as "post|type|msg".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.smartphoneremote.ioioscript.IOIOScript;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Each job from the started app over HTTP; scripts given to the page run in Rhino, where OnIDE returns its arguments.
@RunWith(RobolectricTestRunner.class)
public class IdeRequestHandlerTest
{
	private static final String OK = "{\"status\":\"ok\"}";
	/**
	 * OnIDE joins its arguments with "|", atob2 wraps its argument without decoding, and
	 * window.postMessage returns "post|" with the message's type and msg.
	 */
	private static final String PAGE = "function OnIDE() { return Array.prototype.join.call(arguments, '|') }"
			+ "function atob2(s) { return 'atob2(' + s + ')' }"
			+ "var window = { postMessage: function(d) { return 'post|' + d.type + '|' + d.msg } }";

	private ActivityController<IOIOScript> controller;
	private IOIOScript app;
	private String lastScript;
	private String cookie = "";
	/**
	 * Response head of the last get, kept for header checks.
	 */
	private String head;

	@Before
	public void start() throws IOException
	{
		// The flag is static, so it is reset here, or a run from an earlier test would carry over.
		IOIOScript.running = false;
		controller = Robolectric.buildActivity(IOIOScript.class).setup();
		app = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// Logs this session in with an empty password, so later calls carry a logged-in cookie.
		ide("login&pass=");
	}

	@After
	public void stop()
	{
		// Destroying the activity stops the server, freeing the fixed port for the next test.
		controller.destroy();
	}

	// A client that keeps its session's cookie; clear the cookie for a new client.
	private String get(String from, String path) throws IOException
	{
		try (Socket socket = new Socket("127.0.0.1", FileServer.PORT, InetAddress.getByName(from), 0))
		{
			// HTTP/1.0 makes the server close the connection after answering, so readAllBytes
			// ends.
			socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1:8088\r\nCookie: " + cookie + "\r\n\r\n").getBytes());
			String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			head = answer.substring(0, answer.indexOf("\r\n\r\n"));
			// The cookie is replaced only when the server sets a new session id.
			Matcher session = Pattern.compile("JSESSIONID=[^;\r]*").matcher(head);
			if (session.find())
				cookie = session.group();
			// The body follows the blank line after the head; trimming drops any trailing newline.
			return answer.substring(answer.indexOf("\r\n\r\n") + 4).trim();
		}
	}

	private String ide(String query) throws IOException
	{
		return get("127.0.0.1", "/ide?cmd=" + query);
	}

	private static String encode(String text)
	{
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static File file(String path)
	{
		// Matches where FileUtil maps /sdcard/IOIOScript, the app's served root.
		return new File(Environment.getExternalStorageDirectory(), "IOIOScript/" + path);
	}

	private SharedPreferences prefs(String name)
	{
		return app.getSharedPreferences(name, 0);
	}

	// What the page was given since the last call, each script's value as the page runs it.
	private List<String> scripts()
	{
		List<String> values = new ArrayList<>();
		// Rhino needs a Context entered on this thread; the exit in finally releases it even when
		// a script throws.
		Context js = Context.enter();
		try
		{
			Scriptable scope = js.initStandardObjects();
			// PAGE is loaded anew on each call.
			js.evaluateString(scope, PAGE, "page", 1, null);
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			// Tasks run one at a time, so each evaluateJavascript call is seen before the next
			// replaces the last evaluated script.
			while (!looper.isIdle())
			{
				looper.runOneTask();
				String script = shadowOf(app.webView).getLastEvaluatedJavascript();
				// A changed reference marks a new script; lastScript persists across calls, so a
				// script already counted isn't added again.
				if (script != lastScript)
					values.add(Context.toString(js.evaluateString(scope, lastScript = script, "script", 1, null)));
			}
		}
		finally
		{
			Context.exit();
		}
		return values;
	}

	@Test
	public void getinfoTellsSettingsAndConnectsThePage() throws Exception
	{
		// The preference keys DeviceName, Experiments and CloudKey come back in getinfo as
		// devicename, experiments and cloudKey.
		prefs("IOIOScript").edit().putString("DeviceName", "Tab").putBoolean("Experiments", true).putString("CloudKey", "k").commit();
		JSONObject info = new JSONObject(ide("getinfo"));
		assertEquals("ok", info.getString("status"));
		assertEquals("Tab", info.getString("devicename"));
		assertEquals("k", info.getString("cloudKey"));
		assertTrue(info.getBoolean("experiments"));
		assertEquals(IOIOScript.displayWidth, info.getInt("dispwidth"));
		assertEquals("IOIOScript", info.getString("appname"));
		// getinfo also calls OnIDE("connect") in the page.
		assertEquals(List.of("connect"), scripts());
	}

	@Test
	public void accessNeedsALoginOfTheSameSession() throws Exception
	{
		// Setting Password makes every command except getinfo and login need a login in the
		// current session.
		prefs("IOIOScript").edit().putString("Password", "secret").putString("DeviceName", "Tab").putString("CloudKey", "k").commit();
		String denied = "{\"status\":\"access denied\"}";
		cookie = "";
		JSONObject info = new JSONObject(get("127.0.0.2", "/ide?cmd=getinfo"));
		// A client that hasn't logged in still gets getinfo, but with the cloud key, MAC address
		// and device name emptied.
		assertEquals("", info.getString("cloudKey") + info.getString("macaddress") + info.getString("devicename"));
		assertTrue(head.contains("SameSite=Strict"));
		// With no wildcard Access-Control-Allow-Origin, browsers won't share the answer with other
		// sites' pages.
		assertFalse(head.contains("Access-Control-Allow-Origin: *"));
		assertEquals(denied, get("127.0.0.2", "/ide?cmd=list&dir="));
		// A Base64 password that doesn't match is denied; the match below is "secret" encoded the
		// same way.
		assertEquals(denied, get("127.0.0.2", "/ide?cmd=login&pass=d3Jvbmc="));
		assertEquals(OK, get("127.0.0.2", "/ide?cmd=login&pass=" + Base64.getEncoder().encodeToString("secret".getBytes())));
		assertEquals("{\"status\":\"ok\", \"list\":[]}", get("127.0.0.2", "/ide?cmd=list&dir="));
		cookie = "";
		assertEquals(denied, get("127.0.0.2", "/ide?cmd=list&dir="));
		assertEquals(denied, ide("list&dir="));
	}

	@Test
	public void remoteClientNeedsNoPasswordWhenUsePassIsOff() throws Exception
	{
		// With UsePass off, the remote client is answered without a login.
		prefs("IOIOScript").edit().putBoolean("UsePass", false).commit();
		ide("getinfo");
		cookie = "";
		assertEquals("{\"status\":\"ok\", \"list\":[]}", get("127.0.0.2", "/ide?cmd=list&dir="));
	}

	@Test
	public void storedListsAreAnswered() throws Exception
	{
		// These lists are read from the "spremote" preferences, not the app's own.
		prefs("spremote").edit().putString("_Samples", "a,b").putString("_DsjSamples", "c").putString("_Plugins", "p").putString("_Extensions", "e").commit();
		// Type js answers _Samples and type dsj answers _DsjSamples.
		assertEquals("{\"status\":\"ok\", \"samples\":\"a,b\"}", ide("getsamples&type=js"));
		assertEquals("{\"status\":\"ok\", \"samples\":\"c\"}", ide("getsamples&type=dsj"));
		assertEquals("{\"status\":\"ok\", \"plugins\":\"p\"}", ide("getplugins"));
		assertEquals("{\"status\":\"ok\", \"extensions\":\"e\"}", ide("getextensions"));
	}

	@Test
	public void newAndMkdirCreateWhatListShows() throws Exception
	{
		assertEquals(OK, ide("new&file=a.txt"));
		assertEquals(OK, ide("mkdir&name=Dir/Sub"));
		assertTrue(file("Dir/Sub").isDirectory());
		// Names come sorted and quoted; the list shows only the top level, so Sub isn't in it.
		assertEquals("{\"status\":\"ok\", \"list\":[\"Dir\",\"a.txt\"]}", ide("list&dir="));
		assertEquals("{\"status\":\"file exists\"}", ide("new&file=a.txt"));
		// An empty file name and a path with .. both get an empty body.
		assertEquals("", ide("new&file="));
		assertEquals("", ide("list&dir=Dir/.."));
	}

	@Test
	public void renameAndDeleteChangeWhatListShows() throws Exception
	{
		ide("mkdir&name=Dir");
		ide("new&file=Dir/a.txt");
		assertEquals(OK, ide("rename&file=Dir/a.txt&newname=Dir/b.txt"));
		assertEquals("{\"status\":\"ok\", \"list\":[\"b.txt\"]}", ide("list&dir=Dir"));
		// Deleting Dir removes it together with b.txt inside it.
		assertEquals(OK, ide("delete&file=Dir"));
		assertEquals("{\"status\":\"ok\", \"list\":[]}", ide("list&dir="));
	}

	@Test
	public void getEscapesTheFileAsJson() throws Exception
	{
		// Quotes, backslashes, newline, tab and CR must all come through the JSON answer
		// unchanged.
		String text = "say(\"hi\");\n\tpath = 'C:\\\\x';\r\n";
		ide("new&file=a.js");
		Files.write(file("a.js").toPath(), text.getBytes(StandardCharsets.UTF_8));
		assertEquals(text, new JSONObject(ide("get&file=a.js")).getString("file"));
		// A path starting with /assets/ is read from the packaged assets.
		assertEquals(FileUtil.readAsset(app.getAssets(), "Html/Template.html"), new JSONObject(ide("get&file=/assets/Html/Template.html")).getString("file"));
		// A path that leaves the app folder with .. is answered as not found.
		assertEquals("{\"status\":\"file not found\"}", ide("get&file=../a.js"));
	}

	@Test
	public void addCreatesAnAppFromItsTemplate() throws Exception
	{
		// "Phone:Simple" selects templates/native/Simple, and Simple.js is saved under the app's
		// own name as MyApp/MyApp.js.
		assertEquals(OK, ide("add&prog=MyApp&type=native&template=Phone:Simple"));
		assertEquals(FileUtil.readAsset(app.getAssets(), "templates/native/Simple/Simple.js"), FileUtil.readFile("/sdcard/IOIOScript/MyApp/MyApp.js", ""));
		assertEquals("{ ds_version:2.77 }", FileUtil.readFile("/sdcard/IOIOScript/MyApp/~package.json", ""));
		assertFalse(file("MyApp/Simple.js").exists());
		// The page gets OnIDE("onAdd","MyApp","native") and then OnIDE("refresh").
		assertEquals(List.of("onAdd|MyApp|native", "refresh"), scripts());
		assertEquals("{\"status\":\"file exists\"}", ide("add&prog=MyApp&type=native&template=Phone:Simple"));
	}

	@Test
	public void addTakesEachTypesTemplate() throws Exception
	{
		// Each type gets its own template: html and python files named after the app, a .dsj file,
		// and red.txt for node-red.
		ide("add&prog=H&type=html&template=Simple");
		ide("add&prog=P&type=python&template=Simple");
		ide("add&prog=D&type=dsj&template=Simple");
		ide("add&prog=R&type=node-red&template=Simple");
		assertTrue(FileUtil.readFile("/sdcard/IOIOScript/H/H.html", "").contains("<html>"));
		assertTrue(FileUtil.readFile("/sdcard/IOIOScript/P/P.py", "").contains("print"));
		assertTrue(file("D/D.dsj").exists());
		assertTrue(file("R/red.txt").exists());
	}

	@Test
	public void setprogTellsThePage() throws Exception
	{
		assertEquals(OK, ide("setprog&prog=A"));
		assertEquals(OK, ide("setprog&prog=B&mode=red"));
		// Without a mode the page gets OnIDE("setprog","A"); with a mode it gets a setprog window
		// message instead.
		assertEquals(List.of("setprog|A", "post|setprog|B"), scripts());
	}

	@Test
	public void runStartsTheAppAndRemembersIt() throws Exception
	{
		assertEquals(OK, ide("run&prog=A"));
		// run sets the running flag, and getinfo then reports the program as lastprog.
		assertTrue(IOIOScript.running);
		assertEquals(List.of("run|A"), scripts());
		assertEquals("A", new JSONObject(ide("getinfo")).getString("lastprog"));
		assertEquals("{\"status\":\"file not found\"}", ide("run&prog=../A"));
	}

	@Test
	public void devpathFromANewSessionSwitchesTheServedFolder() throws Exception
	{
		ide("mkdir&name=dev");
		Files.write(file("a.txt").toPath(), "root".getBytes());
		// A fresh session that hasn't logged in asks to switch, and the served root stays
		// unchanged.
		cookie = "";
		ide("list&dir=&devpath=" + encode("/dev"));
		assertEquals("root", get("127.0.0.1", "/a.txt"));
		ide("login&pass=");
		// After a login, a devpath of /.. also leaves the served root unchanged.
		ide("list&dir=&devpath=" + encode("/.."));
		assertEquals("root", get("127.0.0.1", "/a.txt"));
		// A logged-in devpath of /dev switches both the served folder and ServerPathHolder.path to
		// IOIOScript/dev.
		ide("new&file=a.txt&devpath=" + encode("/dev"));
		Files.write(file("dev/a.txt").toPath(), "served".getBytes());
		assertEquals("served", get("127.0.0.1", "/a.txt"));
		assertEquals(ServerPathHolder.path, file("dev").getPath());
		ide("run&prog=A");
		// Once a dev folder is served, run asks the page to reload instead of calling
		// OnIDE("run").
		assertEquals(List.of("post|cmd|reload"), scripts());
	}

	@Test
	public void codeCommandsHandTheCodeToThePage() throws Exception
	{
		// The code holds both kinds of quote, so it must reach the page intact through the URL and
		// the script text.
		String code = "alert(\"it's\", 'x')";
		ide("demo&code=" + encode(code));
		ide("execute&mode=app&code=" + encode("a+1"));
		ide("exec&code=" + encode(code));
		ide("sample&name=Hello");
		ide("downloadspk&url=" + encode("http://host/a.spk"));
		String base64 = Base64.getEncoder().encodeToString(code.getBytes());
		// demo passes the code as it is, while exec sends it Base64-encoded inside an atob2 call.
		assertEquals(List.of("demo|" + code, "execute|app|a+1", "exec|atob2(" + base64 + ")", "sample|Hello", "downloadspk|http://host/a.spk"), scripts());
	}

	@Test
	public void stopGoesBackOnlyWhileRunning() throws Exception
	{
		// stop answers ok but gives the page nothing while not running.
		assertEquals(OK, ide("stop"));
		assertEquals(List.of(), scripts());
		IOIOScript.running = true;
		ide("stop");
		ide("stopall");
		// While running, stop and stopall each post an Action message of Back.
		assertEquals(List.of("post|Action|Back", "post|Action|Back"), scripts());
	}

	@Test
	public void unknownCommandIsNamed() throws Exception
	{
		// An unrecognised cmd still gets a JSON status.
		assertEquals("{\"status\":\"unknown command\"}", ide("bogus"));
	}
}
