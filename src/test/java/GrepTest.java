/*
 * Drives Grep through its real Swing components, with one fresh window per test. Every click that
 * may open a modal dialog is queued with invokeLater, which leaves the test thread free to poll
 * Window.getWindows() for that dialog and then answer it or read it. The error test also swaps
 * System.err and drains the event queue, so it can read the printed message and confirm no dialog
 * opened.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Works the real window as its user would: each test builds it with setupGUI() and clicks its
 * buttons; the modal dialogs are clicked open on the event thread and answered from here.
 */
public class GrepTest {

  /**
   * Each test gets a new directory that is deleted afterwards, so files written by one test never
   * reach another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Grep grep;

  @Before
  public void openWindow() {
    grep = new Grep();
    grep.setupGUI();
  }

  @After
  public void closeWindows() {
    // Disposing every window, including a dialog left open by a failed assertion, keeps
    // showingDialog from finding a stale dialog in the next test.
    for (Window w : Window.getWindows())
      w.dispose();
  }

  @Test
  public void chooseFileToSearch() throws Exception {
    File chosen = tmp.newFile("in.txt");
    chooseInDialog(grep.bSelectFileOpen, chosen);
    awaitText(grep.tfFileNameOpen, chosen.getAbsolutePath());
  }

  @Test
  public void chooseFileForResults() throws Exception {
    // Only the path is needed here, so the file is not created.
    File chosen = new File(tmp.getRoot(), "out.txt");
    chooseInDialog(grep.bSelectFileSave, chosen);
    awaitText(grep.tfFileNameSave, chosen.getAbsolutePath());
  }

  @Test
  public void searchExportsEachLineWithAHit() throws Exception {
    File in = tmp.newFile("in.txt");
    File out = new File(tmp.getRoot(), "out.txt");
    // \r\n and \n endings, a non-ASCII byte and a last line without an ending
    Files.write(in.toPath(), "alpha one\r\nbeta two\ngamma café\nalpha last".getBytes(StandardCharsets.UTF_8));
    grep.tfFileNameOpen.setText(in.getPath());
    grep.tfFileNameSave.setText(out.getPath());
    grep.tfSearchString.setText("alpha|caf");

    // invokeAndWait would block until the click returns, and the click only returns once its modal
    // dialog closes, so the test would hang.
    SwingUtilities.invokeLater(grep.bSearch::doClick);
    JDialog dialog = awaitDialog();
    JOptionPane pane = find(dialog, JOptionPane.class);
    // Three lines match: "alpha one" and "alpha last" through alpha, "gamma café" through caf;
    // "beta two" has neither.
    assertEquals("3 lines exported.", pane.getMessage());
    dialog.dispose();
    // Each kept line keeps its own ending bytes, so \r\n stays \r\n, and no ending is added after
    // the last line.
    assertArrayEquals("alpha one\r\ngamma café\nalpha last".getBytes(StandardCharsets.UTF_8),
        Files.readAllBytes(out.toPath()));
  }

  @Test
  public void errorsArePrintedAndNothingIsWritten() throws Exception {
    File in = tmp.newFile("in.txt");
    File out = new File(tmp.getRoot(), "out.txt");
    Files.write(in.toPath(), "alpha\n".getBytes(StandardCharsets.UTF_8));
    grep.tfSearchString.setText("alpha");

    // the same name in both fields
    grep.tfFileNameOpen.setText(in.getPath());
    grep.tfFileNameSave.setText(in.getPath());
    assertTrue(searchErrors().contains("same name"));
    // The input still holds its original bytes, so it was not opened as the output.
    assertEquals("alpha\n", new String(Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8));

    // a file to search that does not exist
    grep.tfFileNameOpen.setText(new File(tmp.getRoot(), "missing.txt").getPath());
    grep.tfFileNameSave.setText(out.getPath());
    assertTrue(searchErrors().contains("Invalid file"));
    assertFalse(out.exists());

    // an invalid expression ends this search only
    grep.tfFileNameOpen.setText(in.getPath());
    grep.tfSearchString.setText("(");
    assertTrue(searchErrors().contains("Unclosed group"));
    assertFalse(out.exists());
    // The window is still showing after the failed search.
    assertTrue(grep.f.isShowing());
  }

  // clicks "Search for", checks that no dialog opened and returns what was printed to stderr
  private String searchErrors() throws Exception {
    PrintStream stderr = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));
    try {
      SwingUtilities.invokeLater(grep.bSearch::doClick);
      // a modal dialog would show before this runs
      SwingUtilities.invokeAndWait(() -> {});
      assertNull(showingDialog());
    } finally {
      System.setErr(stderr);
    }
    // The finally block has already restored stderr, even when assertNull fails.
    return err.toString();
  }

  private void chooseInDialog(JButton button, File file) throws Exception {
    SwingUtilities.invokeLater(button::doClick);
    JFileChooser chooser = find(awaitDialog(), JFileChooser.class);
    // The chooser is set on the event thread, and approveSelection closes the dialog with the
    // approve result.
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
  }

  private static void awaitText(JTextField field, String expected) throws Exception {
    // Polls up to 100 times at 50 ms, about five seconds, because the field is filled on the event
    // thread after the chooser closes.
    for (int i = 0; i < 100 && !expected.equals(field.getText()); i++)
      Thread.sleep(50);
    assertEquals(expected, field.getText());
  }

  private static JDialog awaitDialog() throws Exception {
    for (int i = 0; i < 100; i++) {
      JDialog dialog = showingDialog();
      if (dialog != null)
        return dialog;
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog opened");
  }

  private static JDialog showingDialog() {
    // Returns the first showing JDialog in getWindows order, or null.
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing())
        return (JDialog) w;
    return null;
  }

  /**
   * Depth-first search in child order that returns the first match or null; c itself is never
   * tested.
   */
  private static <T> T find(Container c, Class<T> type) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        return type.cast(child);
      if (child instanceof Container) {
        T found = find((Container) child, type);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
