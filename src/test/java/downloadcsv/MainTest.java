/*
 * Drives Main.main on its own thread and plays the user by finding Swing dialogs by title, filling
 * their field and box, and pressing a button, then checks the text shown and the files saved
 * against the CSVs under ../stubs/csvs. startHost runs the CsvHost process, points the JVM's HTTP
 * proxy at it, and turns System.exit into an exception that records its code in status. Each test
 * calls start, then answer once per expected dialog in order, then assertExit, which reads status.
 */
package downloadcsv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Main.main against the stand-in CSV host and answers its dialogs as a user would. The
 * working directory is target/, so saved CSVs land there.
 */
public class MainTest {
    private static Process host;
    private static volatile Integer status;

    @BeforeClass
    public static void startHost() throws Exception {
        // Runs CsvHost through the java source launcher from the parent directory, with port 0 so
        // the OS picks a free port.
        host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/CsvHost.java", "0")
                .directory(new File("..")).redirectErrorStream(true).start();
        // Blocks until CsvHost prints its startup line, so the server is bound before any test
        // runs.
        String line = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "localhost");
        // The port is the text after the last space, e.g. "... on port 54321" gives "54321".
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
        // System.exit throws instead, after noting its status.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps the test JVM working under this manager.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                // Recorded before throwing, so the catch in start can tell an exit from a fault.
                status = code;
                throw new SecurityException("exit " + code);
            }
        });
    }

    @AfterClass
    public static void stopHost() {
        // Cleared first so the JVM can exit normally once the tests finish.
        System.setSecurityManager(null);
        host.destroy();
    }

    @Test
    public void showsTownCsvs() throws Exception {
        Thread main = start();
        answer("Input", "Ashford", false, "OK");
        String shown = answer("Message", null, false, "OK");
        // Both CSVs are expected in one message, each after its label and a newline.
        assertEquals("QTP1:\n" + Files.readString(csv("Ashford-QTP1.csv")) + "\nQTH2:\n" + Files.readString(csv("Ashford-QTH2.csv")), shown);
        assertExit(main);
    }

    @Test
    public void savesTownCsvsOverOlderFiles() throws Exception {
        // Old contents let assertSaved show that the download replaced them.
        Files.writeString(Path.of("Brookvale-QTP1.csv"), "older");
        Files.writeString(Path.of("Brookvale-QTH2.csv"), "older");
        Thread main = start();
        answer("Input", "Brookvale", true, "OK");
        assertTrue(answer("Message", null, false, "OK").contains("Successfully downloaded CSVs."));
        assertExit(main);
        assertSaved("Brookvale-QTP1.csv");
        assertSaved("Brookvale-QTH2.csv");
    }

    @Test
    public void unknownTownAsksAgainAndPartialTownKeepsQtp1() throws Exception {
        Thread main = start();
        answer("Input", "Nowhere", true, "OK");
        // walk joins labels with no separator, so the error text runs straight into the next
        // label.
        assertTrue(answer("Error", null, false, "OK").contains("Nowhere was not found on our servers. Please enter a valid town/city.Request?"));
        answer("Input", null, false, "Cancel");
        assertExit(main);
        assertFalse(Files.exists(Path.of("Nowhere-QTP1.csv")));

        // Deleted first so the check below proves this run wrote the file.
        Files.deleteIfExists(Path.of("Cedarton-QTP1.csv"));
        main = start();
        answer("Input", "Cedarton", true, "OK");
        // Only QTP1 is expected to be fetched and saved before Cancel ends the run.
        assertTrue(answer("Error", null, false, "Cancel").startsWith("Cedarton was not found"));
        assertExit(main);
        assertSaved("Cedarton-QTP1.csv");
    }

    @Test
    public void cancelEndsWithoutSaving() throws Exception {
        Files.deleteIfExists(Path.of("Ashford-QTP1.csv"));
        Thread main = start();
        answer("Input", "Ashford", true, "Cancel");
        assertExit(main);
        assertFalse(Files.exists(Path.of("Ashford-QTP1.csv")));
    }

    private static Thread start() {
        // Reset so a previous test's exit code can't satisfy assertExit.
        status = null;
        // A separate thread leaves the test thread free to find and answer the dialogs that Main
        // waits on.
        Thread main = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Exception e) {
                // An exit ends main with the SecurityException; anything else is a fault.
                if (status == null) {
                    e.printStackTrace();
                }
            }
        });
        main.start();
        return main;
    }

    /** Waits for the dialog titled title, answers it and presses button; returns what it showed. */
    private static String answer(String title, String town, boolean tick, String button) throws Exception {
        // 200 tries of 50 ms give each dialog about 10 seconds to appear.
        for (int tries = 0; tries < 200; tries++) {
            for (Window window : Window.getWindows()) {
                // isShowing skips dialogs that are already closed but still listed by getWindows.
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    StringBuilder shown = new StringBuilder();
                    // Swing components are read and changed only on the event thread.
                    SwingUtilities.invokeAndWait(() -> walk(window, shown, town, tick, button));
                    return shown.toString();
                }
            }
            Thread.sleep(50);
        }
        fail("no " + title + " dialog");
        // Never reached because fail throws; it is there for the compiler.
        return null;
    }

    /** Reads the labels and text of container, fills its field and box, and presses button. */
    private static void walk(Container container, StringBuilder shown, String town, boolean tick, String button) {
        // Depth-first over nested panels. JTextField comes before JTextComponent because it is
        // one. With town null, the field is read instead of filled, and the check box is left
        // alone.
        for (Component c : container.getComponents()) {
            if (c instanceof JLabel && ((JLabel) c).getText() != null) {
                shown.append(((JLabel) c).getText());
            } else if (c instanceof JTextField && town != null) {
                ((JTextField) c).setText(town);
            } else if (c instanceof JTextComponent) {
                shown.append(((JTextComponent) c).getText());
            } else if (c instanceof JCheckBox && town != null) {
                ((JCheckBox) c).setSelected(tick);
            } else if (c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())) {
                // Pressed once the whole dialog is read and filled.
                SwingUtilities.invokeLater(((AbstractButton) c)::doClick);
            }
            // Every Swing component is a Container, so labels and buttons are searched too.
            if (c instanceof Container) {
                walk((Container) c, shown, town, tick, button);
            }
        }
    }

    private static void assertExit(Thread main) throws InterruptedException {
        // After 10 seconds without an exit, status stays null and the assertion fails.
        main.join(10000);
        assertEquals(Integer.valueOf(0), status);
    }

    private static void assertSaved(String file) throws Exception {
        // The files must match byte for byte.
        assertArrayEquals(Files.readAllBytes(csv(file)), Files.readAllBytes(Path.of(file)));
    }

    private static Path csv(String file) {
        // The town is the text before the first hyphen, e.g. "Ashford-QTP1.csv" gives
        // ../stubs/csvs/Ashford/Ashford-QTP1.csv.
        return Path.of("..", "stubs", "csvs", file.substring(0, file.indexOf('-')), file);
    }
}
