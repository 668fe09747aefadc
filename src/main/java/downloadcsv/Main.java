/*
 * Asks the user in a loop for a town name and a download flag, then fetches two CSV files for that
 * town, QTP1 and then QTH2, from a fixed HTTP host. When the flag is set, each file is saved to
 * the working directory under its town-prefixed name. Otherwise both files are read line by line
 * into one string and shown in a scrollable dialog. A FileNotFoundException from opening either
 * URL shows an error dialog and repeats the prompt, while cancelling any dialog or finishing a run
 * ends the process.
 */
package downloadcsv;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Main {
    public static void main(String[] args) throws MalformedURLException, IOException {
        // The loop repeats only after a missing-town error; success and cancel both call
        // System.exit, and any other IOException propagates out of main.
        while (true) {
            // getTown returns the town text at index 0 and a boxed Boolean at index 1, so these
            // casts depend on that order.
            Object[] input = getTown();
            String town = (String) input[0];
            boolean download = (boolean) input[1];
            try {
                // Collects text only in view mode and stays empty when downloading.
                String online = "";
                System.out.println("Attempting to download " + town + "-QTP1.csv...");
                // Opened first so a missing town fails with FileNotFoundException before anything is written
                InputStream qtp1Stream = new URL("http://csv-host.example/csvs/" + town + "/" + town + "-QTP1.csv").openStream();
                if (download) {
                    // The probe stream is closed and download opens the same URL again, so each
                    // file is requested twice in download mode.
                    qtp1Stream.close();
                    download("http://csv-host.example/csvs/" + town + "/" + town + "-QTP1.csv", town + "-QTP1.csv");
                } else {
                    online += "QTP1:\n";
                    // Each line gets a trailing newline, so a file with lines "a" and "b" adds
                    // "a\nb\n" after the "QTP1:\n" header.
                    try (InputStream is = qtp1Stream) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line = reader.readLine();
                        while (line != null) {
                            online += line + "\n";
                            line = reader.readLine();
                        }
                    }
                }
                System.out.println("Successfully downloaded " + town + "-QTP1.csv. Exiting program...");
                System.out.println("Attempting to download " + town + "-QTH2.csv...");
                // If this file is missing after QTP1 was already saved, the saved QTP1 file stays
                // on disk and the loop prompts again.
                InputStream qth2Stream = new URL("http://csv-host.example/csvs/" + town + "/" + town + "-QTH2.csv").openStream();
                if (download) {
                    qth2Stream.close();
                    download("http://csv-host.example/csvs/" + town + "/" + town + "-QTH2.csv", town + "-QTH2.csv");
                } else {
                    // The leading newline leaves a blank line between the two sections.
                    online += "\nQTH2:\n";
                    try (InputStream is = qth2Stream) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line = reader.readLine();
                        while (line != null) {
                            online += line + "\n";
                            line = reader.readLine();
                        }
                    }
                }
                System.out.println("Successfully downloaded " + town + "-QTH2.csv. Exiting program...");
                if (download) {
                    JOptionPane.showMessageDialog(null, "Successfully downloaded CSVs.\nExiting program...");
                } else {
                    displayMessage(online);
                }
                System.exit(0);
            } catch (FileNotFoundException e) {
                // showError exits unless the user presses OK, so the loop continues only after OK.
                showError(town);
                System.out.println(town + " was not found on our servers. Please enter a valid town/city.");
            }
        }
    }

    public static void showError(String town) {
        GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout);
        GridBagConstraints c = new GridBagConstraints();
        layout.setConstraints(panel, c);
        c.gridy = 0;
        c.gridx = 0;
        // A width of 10 lets the message label span across the two-cell checkbox row below it.
        c.gridwidth = 10;
        panel.add(new JLabel(town + " was not found on our servers. Please enter a valid town/city."), c);
        c.gridwidth = 1;
        c.gridy = 1;

        JCheckBox request = new JCheckBox();
        c.gridx = 0;
        panel.add(new JLabel("Request?"), c);
        c.gridx = 1;
        panel.add(request, c);

        // Closing the dialog or pressing Cancel returns a non-OK result and ends the process.
        int result = JOptionPane.showConfirmDialog(null, panel, "Error", JOptionPane.OK_CANCEL_OPTION);
        if (result != JOptionPane.OK_OPTION) {
            System.exit(0);
        }
        request.isSelected();
    }

    /**
     * Returns the field text exactly as typed, untrimmed and possibly empty, and that text is
     * inserted into the URLs unchanged.
     */
    public static Object[] getTown() {
        GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout);
        GridBagConstraints c = new GridBagConstraints();
        layout.setConstraints(panel, c);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        c.gridx = 0;
        // The label and checkbox rows get 10 pixels of internal vertical padding, and the
        // text-field row gets none.
        c.ipady = 10;
        c.gridwidth = 2;
        panel.add(new JLabel("Enter the name of a town/city:"), c);
        c.ipady = 0;
        c.gridwidth = 2;
        c.gridy = 1;
        JTextField townInput = new JTextField(10);
        panel.add(townInput, c);
        c.ipady = 10;
        c.gridwidth = 1;
        c.gridy = 2;
        
        JCheckBox download = new JCheckBox();
        c.gridx = 0;
        panel.add(new JLabel("Download CSV offline?"), c);
        c.gridx = 1;
        panel.add(download, c);
        
        int result = JOptionPane.showConfirmDialog(null, panel, "Input", JOptionPane.OK_CANCEL_OPTION);
        if (result != JOptionPane.OK_OPTION) {
            System.exit(0);
        }
        Object[] output = new Object[2];
        output[0] = townInput.getText();
        output[1] = download.isSelected();
        return output;
    }

    public static void displayMessage(String message) {
        JTextArea outputMessage = new JTextArea(message);
        // With wrapping off and both scrollbars always shown, long CSV lines scroll horizontally
        // instead of breaking.
        outputMessage.setLineWrap(false);
        outputMessage.setWrapStyleWord(false);
        outputMessage.setEditable(false);
        outputMessage.setSize(500, 500);
        // Eight rows and fifty columns set the text area's preferred size inside the scroll pane.
        outputMessage.setRows(8);
        outputMessage.setColumns(50);
        JScrollPane scrollPane = new JScrollPane(outputMessage, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        JOptionPane.showMessageDialog(null, scrollPane);
    }

    /**
     * Opens its own stream and copies every byte to a path relative to the working directory,
     * replacing any existing file; try-with-resources closes the stream even when the copy throws.
     */
    public static void download(String directDownloadLink, String downloadFilePath) throws MalformedURLException, IOException {
        URL url = new URL(directDownloadLink);
        try (InputStream in = url.openStream()) {
            Files.copy(in, new File(downloadFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
