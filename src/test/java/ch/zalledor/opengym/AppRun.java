package ch.zalledor.opengym;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the app on Robolectric as Android would and makes the page's calls
 * from the file named by -Dcalls, one JSON object a line ({"pluginId", "methodName", "options"}),
 * printing each answer; without -Dcalls it prints the plugins the bridge loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        AppHost app = AppHost.start();
        String file = System.getProperty("calls", "");
        if (file.isEmpty()) {
            Field f = Bridge.class.getDeclaredField("plugins");
            f.setAccessible(true);
            System.out.println("plugins: " + new TreeSet<>(((Map<?, ?>) f.get(app.bridge)).keySet()));
            return;
        }
        // Per listener: plugin, event, callback id, events printed so far.
        List<Object[]> listeners = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.trim().isEmpty()) continue;
            JSObject c = new JSObject(line);
            String plugin = c.getString("pluginId");
            String method = c.getString("methodName");
            JSObject options = c.getJSObject("options", new JSObject());
            if ("addListener".equals(method)) {
                String event = options.getString("eventName");
                listeners.add(new Object[] { plugin, event, app.listen(plugin, event), 0 });
            } else {
                JSObject a = app.call(plugin, method, options);
                JSObject error = a.getJSObject("error");
                System.out.println(plugin + "." + method + (a.getBool("success") ? " -> " + a.getJSObject("data")
                        : " !! " + error.getString("message") + " (" + error.getString("code") + ")"));
            }
            for (Object[] l : listeners) {
                List<JSObject> events = app.answers((String) l[2]);
                for (int i = (int) l[3]; i < events.size(); i++) {
                    System.out.println(l[0] + " event " + l[1] + " " + events.get(i).getJSObject("data"));
                }
                l[3] = events.size();
            }
        }
    }
}
