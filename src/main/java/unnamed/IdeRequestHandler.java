/*
 * Runs a plain-text JSON command endpoint for a browser IDE: each GET carries a cmd parameter that
 * is lowercased and sent through one if/else chain. State lives in fields on the servlet instance
 * and is shared by all requests: the logged-in sessions, the dev sub-path and whether passwords
 * are required. getinfo and login need no login, and getinfo is the only place usePass is reloaded
 * from preferences. Every file command builds its path as /sdcard/ + appName + lastDevPath + "/" +
 * a request parameter. Some commands write their reply and return early; the rest set s and share
 * the final println.
 */
package unnamed;

import android.util.Base64;
import android.util.Log;

import com.smartphoneremote.ioioscript.ChromeClient;
import com.smartphoneremote.ioioscript.IOIOScript;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class IdeRequestHandler extends HttpServlet
{
	/**
	 * Stays true until the first getinfo reloads it from the UsePass preference, so login and the
	 * later commands use the value from the most recent getinfo.
	 */
	public boolean usePass = true;
	public int failedLoginCount = 0;
	/**
	 * Maps a session id to the password it logged in with; the command gate only checks whether
	 * the key is present.
	 */
	public HashMap<String, String> passwordsBySession = new HashMap<>();
	public String devPath = "";
	public String lastDevPath = "";
	/**
	 * Holds the first session id this instance sees; nothing shown here resets it.
	 */
	public String sessionId = null;

	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Access-Control-Allow-Origin","http://" + request.getHeader("Host"));
		response.setContentType("text/plain");
		response.setCharacterEncoding("utf-8");

		PrintWriter writer = response.getWriter();

		HttpSession session = request.getSession(true);
		if (session.isNew())
			Log.d("NxtJetty", "New jetty session created: " + session.getId());
		else
			Log.d("NxtJetty", "Existing jetty session: " + session.getId());
		if (sessionId == null)
		{
			sessionId = session.getId();
		}

		// Commands match case-insensitively because the branches below compare against lowercase
		// literals.
		String cmd = request.getParameter("cmd").toLowerCase();
		if (DebugFlags.enabled)
			Log.d("NxtJetty", "IDE command: " + cmd);

		String p = request.getParameter("devpath");
		// A new dev path is taken only if it is present, contains no "..", and either passwords
		// are off or this session has logged in.
		if ((p != null) && (p != "") && p.indexOf("..") == -1 && (!usePass || passwordsBySession.containsKey(session.getId()))) {
			devPath = p;
		}

		String activeDevPath = "";
		if ((sessionId != session.getId()) && !ChromeClient.isPremium)
			activeDevPath = devPath;
		// The file server root is reset only when the chosen path differs from the last one
		// applied, so lastDevPath always matches the root set here; every later file command
		// builds its path from lastDevPath, not devPath.
		if (!activeDevPath.equals(lastDevPath)) {
			String fullPath = FileUtil.resolveExisting("/sdcard/" + IOIOScript.appName + activeDevPath, "");
			Log.d("NxtJetty", "Switching server path to: " + fullPath);
			FileServerHolder.server.setRootPath(fullPath);
			ServerPathHolder.path = fullPath;
			lastDevPath = activeDevPath;
		}

		// Answers before login, but the device name, cloud key and MAC address are sent as empty
		// strings unless the session is logged in or passwords are off.
		if (cmd.equals("getinfo")) {
			String lastProg = FileUtil.getStringPref(IOIOScript.instance, "_LastApp", "Hello World", "spremote");
			String lastProgType = FileUtil.getStringPref(ChromeClient.context, "_LastAppType", "native", "spremote");

			boolean exp = FileUtil.getBooleanPref(IOIOScript.instance, "Experiments", false, IOIOScript.prefsName);

			usePass = FileUtil.getBooleanPref(IOIOScript.instance, "UsePass", true, IOIOScript.prefsName);
			boolean loggedIn = !usePass || passwordsBySession.containsKey(session.getId());
			String deviceName = loggedIn ? FileUtil.getStringPref(IOIOScript.instance, "DeviceName", null, IOIOScript.prefsName) : "";
			String lang = FileUtil.getStringPref(IOIOScript.instance, "LanguageCode", "en", IOIOScript.prefsName);
			String cmds = FileUtil.getStringPref(IOIOScript.instance, "Commands", null, IOIOScript.prefsName);

			String cloudKey = loggedIn ? FileUtil.getStringPref(IOIOScript.instance, "CloudKey", null, IOIOScript.prefsName) : "";

			String macAddress = loggedIn ? MacAddressUtil.getMacAddress(IOIOScript.instance) : "";
			String appName = IOIOScript.appName;
			String premium = ChromeClient.hasPremiumInfo ? ChromeClient.premiumInfo : "";
			String platform = ChromeClient.isTv ? "AndroidTV" : "Android";

			// The JSON is built by hand. String.valueOf turns a null DeviceName into the text
			// null, and the float literal prints as 2.77.
			String s = "{" +
					"\"status\":\"ok\", " +
					"\"lastprog\":\"" + DebugFlags.escape(lastProg) + "\", " +
					"\"lastprogtype\":\"" + lastProgType + "\", " +
					"\"appname\":\"" + appName + "\", " +

					"\"usepass\":" + usePass + ", " +
					"\"devicename\":\"" + DebugFlags.escape(String.valueOf(deviceName)) + "\", " +
					"\"macaddress\":\"" + macAddress + "\", " +
					"\"premium\":\"" + premium + "\", " +
					"\"platform\":\"" + platform + "\", " +
					"\"embedded\":" + false + ", " +
					"\"version\":" + 2.77f + ", " +
					"\"experiments\":" + exp + ", " +
					"\"dispwidth\":" + IOIOScript.displayWidth + ", " +
					"\"dispheight\":" + IOIOScript.displayHeight + ", " +
					"\"cloudKey\":\"" + cloudKey + "\", " +
					"\"language\":\"" + lang + "\", " +
					"\"commands\":\"" + cmds + "\"" +
					"}";
			writer.println(s);

			// The script is notified only after the reply has been written, so the client gets its
			// info even if OnIDE does slow work.
			IOIOScript.instance.runScript("OnIDE( 'connect' )", 1, IOIOScript.instance.scriptContext);

			return;
		}

		// The password arrives Base64-encoded and is decoded as UTF-8 before it is compared with
		// the stored Password preference.
		if (cmd.equals("login")) {
			String encodedPassword = request.getParameter("pass");
			byte[] data = Base64.decode(encodedPassword, Base64.DEFAULT);
			String password = new String(data, "UTF-8");
			if (DebugFlags.enabled)
				Log.d("NxtJetty", "IDE pass received");
			String remoteIp = request.getRemoteAddr();
			String actualPassword = FileUtil.getStringPref(IOIOScript.instance, "Password", null, IOIOScript.prefsName);
			if (usePass && !password.equals(actualPassword) && !remoteIp.equals("127.0.0.1")) {
				if (DebugFlags.enabled)
					Log.d("NxtJetty", "password mismatch");
				writer.println("{\"status\":\"access denied\"}");
				// slow down repeated failed logins
				failedLoginCount++;
				// Failures 1 to 3 are answered at once; the 4th sleeps 3 seconds and resets the
				// count to 0, so every 4th failure is delayed. A successful login does not reset
				// the count.
				if (failedLoginCount > 3) {
					try {
						Thread.sleep(3000);
						failedLoginCount = 0;
					} catch (Exception e) {
					}
				}
				return;
			}
			// A successful login only records the session id; the later commands never compare the
			// stored password again.
			passwordsBySession.put(session.getId(), password);
			writer.println("{\"status\":\"ok\"}");
			return;

		}

		String clientIp = request.getRemoteAddr();
		if (DebugFlags.enabled)
			Log.d("NxtJetty","IDE client IP: " + clientIp);
		String password = passwordsBySession.get(session.getId());
		// Every command below this point needs a logged-in session when passwords are on.
		if (usePass && password == null) {
			writer.println("{\"status\":\"access denied\"}");
			return;
		}

		String s = "";

		if (cmd.equals("list")) {
			String dir = request.getParameter("dir");
			dir = "/sdcard/" + IOIOScript.appName + lastDevPath + "/" + dir;
			// The dir parameter is checked only after it is joined to the base path. A rejected
			// request returns without any reply body.
			if (dir.indexOf("..") != -1)
				return;
			String nameList = FileUtil.listNames(dir, "", ",", Boolean.TRUE, 0, "", true, false, false, false, false, false, false);
			s = "{\"status\":\"ok\", \"list\":[" + nameList + "]}";
		}

		else if
			(cmd.equals("getsamples")) {
			String fileType = request.getParameter("type");
			String samples;
			// Type "dsj" selects the _DsjSamples preference; any other type falls back to
			// _Samples.
			if (fileType.equals("dsj"))
				samples = FileUtil.getStringPref(IOIOScript.instance, "_DsjSamples", null, "spremote");
			else
				samples = FileUtil.getStringPref(IOIOScript.instance, "_Samples", null, "spremote");
			s = "{\"status\":\"ok\", \"samples\":\"" + samples + "\"}";
		}

		else if
			(cmd.equals("getplugins")) {
			String plugins = FileUtil.getStringPref(IOIOScript.instance, "_Plugins", null, "spremote");
			s = "{\"status\":\"ok\", \"plugins\":\"" + plugins + "\"}";
		}

		else if
			(cmd.equals("getextensions")) {
			String extensions = FileUtil.getStringPref(IOIOScript.instance, "_Extensions", null, "spremote");
			s = "{\"status\":\"ok\", \"extensions\":\"" + extensions + "\"}";
		}

		else if
			(cmd.equals("add")) {
			String dirName = request.getParameter("prog");

			String type = request.getParameter("type");
			String fileType = type;
			String template = request.getParameter("template");

			String dir = "/sdcard/" + IOIOScript.appName;
			dir = dir + lastDevPath + "/" + dirName;

			// Example: prog "Foo" with type "python" gives …/Foo/Foo.py. Unknown types get .js,
			// and node-red always uses red.txt.
			String dirFile = dir + "/" + dirName + ".js";
			if (fileType.equals("html"))
				dirFile = dir + "/" + dirName + ".html";
			else if (fileType.equals("python"))
				dirFile = dir + "/" + dirName + ".py";
			else if (fileType.equals("node-red"))
				dirFile = dir + "/red.txt";
			else if (fileType.equals("dsj"))
				dirFile = dir + "/" + dirName + ".dsj";

			// The existence check runs before any directory is created, so a repeated add leaves
			// the existing project untouched.
			if (FileUtil.exists(dirFile, "") ||
					dirName.indexOf("..") != -1) {
				writer.println("{\"status\":\"file exists\"}");
				return;
			}

			// The ~package.json written next stamps the project with ChromeClient.dsVersion.
			FileUtil.makeDirs(null, dir, "");

			String packageJson = "{ ds_version:" + ChromeClient.dsVersion + " }";
			FileUtil.writeFile(dir + "/~package.json", packageJson, "", "");

			String data = null;

			if (fileType.equals("html")) {
				data = IOIOScript.instance.webView.bridge.readAssetText("/assets/Html/Template.html");
			}
			else
			{
				// Node-red copies the whole template folder and leaves data null, so no main file
				// is written afterwards.
				if (fileType.equals("node-red")) {
					// node-red
					IOIOScript.instance.webView.bridge.copyAssets("templates/" + fileType + "/" + template, dir);
				} else {


					if (fileType.equals("python"))
						fileType = "py";
					else if (fileType.equals("dsj"))
						fileType = "dsj";
					else
						fileType = "js";

					// Example: "Tablet: Basic" becomes "Basic". The template folder is copied, its
					// Basic.py is deleted, and the same asset text is then written as Foo.py. The
					// main file is therefore named after the project, not the template.
					template = template.replace("Phone:", "").replace("Tablet:", "").trim();

					IOIOScript.instance.webView.bridge.copyAssets("templates/" + type + "/" + template, dir);
					FileUtil.delete(null, dir + "/" + template + "." + fileType, "");

					data = IOIOScript.instance.webView.bridge.readAssetText("/assets/templates/" + type + "/" + template + "/" + template + "." + fileType);
				}
			}

			if (data != null)
				FileUtil.writeFile(dirFile, data, "", "");

			// The \\\" sequences put backslash-escaped quotes around each argument in the script
			// text.
			IOIOScript.instance.runScript("OnIDE( 'onAdd', \\\"" + dirName + "\\\", \\\"" + type + "\\\" )", 1, IOIOScript.instance.scriptContext);
			IOIOScript.instance.runScript("OnIDE( 'refresh' )", 1, IOIOScript.instance.scriptContext);
			writer.println("{\"status\":\"ok\"}");
			return;
		}

		else if
			(cmd.equals("new")) {
			String progName = request.getParameter("file");
			String newPath = "/sdcard/" + IOIOScript.appName + lastDevPath + "/" + progName;
			// An empty name or one containing ".." ends the request with no reply body.
			if (progName.length() <= 0 || progName.indexOf("..") != -1)
				return;
			if (FileUtil.exists(newPath, ""))
				s = "{\"status\":\"file exists\"}";
			else {
				FileUtil.writeFile(newPath, "", "", "");
				s = "{\"status\":\"ok\"}";
			}
			writer.println(s);
			return;
		}

		else if
			(cmd.equals("mkdir")) {
			String name = request.getParameter("name");
			String newPath = "/sdcard/" + IOIOScript.appName + lastDevPath + "/" + name;
			if (name.length() <= 0 || name.indexOf("..") != -1)
				return;
			FileUtil.makeDirs(null, newPath, "");
			s = "{\"status\":\"ok\"}";
			writer.println(s);
			return;
		}

		else if
			(cmd.equals("setprog")) {
			String progName = request.getParameter("prog");
			String mode = request.getParameter("mode");
			// The reply is written before dispatch. Mode "red" sends setprog to the web view
			// instead of the script.
			writer.println("{\"status\":\"ok\"}");
			if (mode != null && mode.equals("red"))
			{
				ChromeClient c = IOIOScript.instance.webView;
				if (c != null)
					c.postMessage( "setprog",  progName, true, false );
				return;
			}
			IOIOScript.instance.runScript("OnIDE( 'setprog', \\\"" + progName + "\\\" )", 1, IOIOScript.instance.scriptContext);
			return;
		}

		else if
			(cmd.equals("run")) {
			// The running flag is set only for the base app folder. With a dev path the web view
			// is reloaded, and prog only sets _LastApp.
			if (!IOIOScript.running && lastDevPath.length() == 0)
				IOIOScript.instance.webView.bridge.setRunning(true);
			String progName = request.getParameter("prog");
			if (progName.indexOf("..") != -1) {
				s = "{\"status\":\"file not found\"}";
				writer.println(s);
				return;
			}
			if (lastDevPath.length() > 0) {
				ChromeClient c = IOIOScript.instance.webView;
				if (c != null)
					c.postMessage( "cmd",  "reload", true, false );
			}
			else
				IOIOScript.instance.runScript("OnIDE( 'run', \\\"" + progName + "\\\" )", 1, IOIOScript.instance.scriptContext);
			s = "{\"status\":\"ok\"}";
			writer.println(s);
			// _LastApp is what getinfo reports as lastprog.
			FileUtil.putStringPref(IOIOScript.instance.prefs, "_LastApp", progName, "spremote");
			return;
		}

		else if
			(cmd.equals("demo")) {
			if (!IOIOScript.running)
				IOIOScript.instance.webView.bridge.setRunning(false);
			String code = request.getParameter("code");
			// After escaping, each backslash is replaced with three before the code is put inside
			// the quoted OnIDE call.
			code = DebugFlags.escape(code);
			code = code.replace("\\", "\\\\\\");
			IOIOScript.instance.runScript("OnIDE( 'demo', \\\"" + code + "\\\" )", 1, IOIOScript.instance.scriptContext);
			writer.println("{\"status\":\"ok\"}");
			return;
		}

		else if
			(cmd.equals("execute")) {
			String mode = request.getParameter("mode");
			String code = request.getParameter("code");
			// setRunning(false) is called only in "app" mode when nothing is running.
			if (!IOIOScript.running && mode.equals("app")){
				IOIOScript.instance.webView.bridge.setRunning(false);
			}
			IOIOScript.instance.runScriptWithOptions("OnIDE( 'execute','" + mode + "',\"" + code + "\" )", 1, IOIOScript.instance.scriptContext, false, false);
			s = "{\"status\":\"ok\"}";
			writer.println(s);
			return;
		}

		else if
			(cmd.equals("exec")) {
			String code = request.getParameter("code");

			// The code is sent as NO_WRAP Base64 so the quoted argument holds only Base64
			// characters. atob2 in the script turns it back into text. The reply goes out through
			// the shared println at the end.
			byte[] data = code.getBytes();
			String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
			IOIOScript.instance.runScript("OnIDE( 'exec', atob2(\\\"" + base64 + "\\\") )", 1, IOIOScript.instance.scriptContext);
			s = "{\"status\":\"ok\"}";

		} else if
			(cmd.equals("sample")) {
			if (!IOIOScript.running)
				IOIOScript.instance.webView.bridge.setRunning(false);
			String name = request.getParameter("name");
			IOIOScript.instance.runScript("OnIDE( 'sample', \\\"" + name + "\\\" )", 1, IOIOScript.instance.scriptContext);
			s = "{\"status\":\"ok\"}";

		} else if
		 	(cmd.equals("downloadspk")) {
			String url = request.getParameter("url");
			IOIOScript.instance.runScript("OnIDE( 'downloadspk', \\\"" + url + "\\\" )", 1, IOIOScript.instance.scriptContext);
			s = "{\"status\":\"ok\"}";

		} else if
			(cmd.equals("stop")) {
			// stop and stopall run the same steps: a running app gets a Back action, otherwise the
			// running flag is cleared.
			if (IOIOScript.running) {
				ChromeClient c = IOIOScript.instance.webView;
				if (c != null)
					c.postMessage("Action", "Back", true, false);
			}
			else
				IOIOScript.instance.webView.bridge.setRunning(false);
			s = "{\"status\":\"ok\"}";

		} else if
			(cmd.equals("stopall")) {
			if (IOIOScript.running) {
				ChromeClient c = IOIOScript.instance.webView;
				if (c != null)
					c.postMessage("Action", "Back", true, false);
			}
			else
				IOIOScript.instance.webView.bridge.setRunning(false);
			s = "{\"status\":\"ok\"}";

		} else if
			(cmd.equals("delete")) {
			String fileName = request.getParameter("file");
			String filePath = "/sdcard/" + IOIOScript.appName + lastDevPath + "/" + fileName;
			if (fileName.length() <= 0 || fileName.indexOf("..") != -1)
				return;
			// The path is tested as an asset first and deleted as an asset if found; otherwise the
			// device file is deleted.
			if (FileUtil.assetExists(IOIOScript.instance.getAssets(), filePath, ""))
				FileUtil.deleteAsset(filePath, "");
			else
				FileUtil.delete(null, filePath, "");
			IOIOScript.instance.runScript("OnIDE( 'refresh' )", 1, IOIOScript.instance.scriptContext);
			s = "{\"status\":\"ok\"}";
		}

		else if
			(cmd.equals("get")) {
			String fileName = request.getParameter("file");
			String filePath = "/sdcard/" + IOIOScript.appName + lastDevPath + "/" + fileName;

			// Names starting with /assets keep their own path; every other name is resolved under
			// the current root.
			if (!fileName.startsWith("/assets"))
				fileName = filePath; // file on device
			if (fileName.length() > 0 && fileName.indexOf("..") == -1) {
				String fileData;
				if (fileName.startsWith("/assets")) {
					// extended file path assetmanager
					fileData = FileUtil.readAsset(IOIOScript.instance.getAssets(), fileName.substring(8));
				} else {
					fileData = FileUtil.readFile(fileName, "");
				}
				fileData = DebugFlags.escape(fileData);
				s = "{\"status\":\"ok\", \"file\":\"" + fileData + "\"}";
			} else {
				s = "{\"status\":\"file not found\"}";
			}
		}

		else if
			(cmd.equals("rename")) {
			String fileName = request.getParameter("file");
			String newName = request.getParameter("newname");
			String oldPath = "/sdcard/" + IOIOScript.appName + lastDevPath + "/" + fileName;
			String newPath = "/sdcard/" + IOIOScript.appName + lastDevPath + "/" + newName;
			// The ".." test runs on the whole old path but only on the new name.
			if (newName.length() <= 0 || newName.indexOf("..") != -1 || oldPath.indexOf("..") != -1)
				return;
			FileUtil.rename(null, oldPath, newPath, "");
			// The script is told to refresh only when the new name contains a dot.
			if (newName.indexOf(".") > -1)
				IOIOScript.instance.runScript("OnIDE( 'refresh' )", 1, IOIOScript.instance.scriptContext);
			s = "{\"status\":\"ok\"}";
		} else {
			s = "{\"status\":\"unknown command\"}";
		}

		writer.println(s);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Only GET is routed to the handler; other HTTP methods keep HttpServlet's defaults.
		handleRequest(request, response);
	}
}
