/*
 * Shows a Swing window where the user picks an input file, an output file and a regular
 * expression, then copies each line of the input that contains a match into the output and reports
 * how many lines were copied. main starts a thread that builds the window. The search button first
 * compiles the expression into the shared static pattern. grep(File, File) then maps the input
 * read-only, decodes it as ISO-8859-15 and passes the characters to grep(CharBuffer,
 * BufferedWriter), which splits them into lines and writes out the lines that match.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class Grep extends Thread {

  private static Charset charset = Charset.forName("ISO-8859-15");
  private static CharsetDecoder decoder = charset.newDecoder();
  /**
   * Each match includes its line terminator, so lines are written out with their own \n or \r\n
   * and no separator is added; a last line without one is matched as it stands.
   */
  private static Pattern linePattern = Pattern.compile(".*\r?\n|.+$");
  /**
   * Null until compile succeeds; both grep methods read it, so a search must call compile first.
   */
  private static Pattern pattern;

  protected JFrame f;
  protected JButton bSelectFileOpen, bSelectFileSave, bSearch;
  protected JTextField tfFileNameOpen, tfFileNameSave, tfSearchString;

  /**
   * An invalid expression prints the syntax error and returns false, which ends just this search.
   */
  private static boolean compile(String expr) {
    try {
      pattern = Pattern.compile(expr);
      return true;
    } catch (PatternSyntaxException x) {
      System.err.println(x.getMessage());
      return false;
    }
  }

  private static int grep(CharBuffer cb, BufferedWriter bw) throws IOException {
    // Line-by-line matching
    Matcher lm = linePattern.matcher(cb); // Line matcher
    // Created on the first line and reset for each later line, so one matcher is reused for the
    // whole buffer.
    Matcher pm = null; // Pattern matcher
    int lines = 0;
    while (lm.find()) {
      // Convert to string
      String saveString;
      // The offsets come from the line matcher over the whole buffer, so this slice is exactly one
      // line, with its terminator.
      CharSequence cs = cb.subSequence(lm.start(), lm.end());
      saveString = cs.toString();

      if (pm == null)
        pm = pattern.matcher(cs);
      else
        pm.reset(cs);
      // find looks anywhere in the line, not the whole line: with pattern ab, the line xxabyy
      // matches. The terminator is part of the line, so a pattern of \n matches every line that
      // ends with one.
      if (pm.find()) {
        lines++;
        bw.write(saveString);
      }
      // Ends the loop as soon as a line reaches the buffer's limit, rather than searching again
      // from there.
      if (lm.end() == cb.limit())
        break;
    }
    return lines;
  }

  private static int grep(File f, File fOut) throws IOException {

    FileInputStream fis = new FileInputStream(f);

    // Get memory-mapped character buffer on file
    FileChannel fc = fis.getChannel();
    int sz = (int) fc.size();
    // The whole file is mapped in one piece, so the decoder sees all of its bytes in a single
    // call.
    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);
    CharBuffer cb = decoder.decode(bb);

    // write the matching lines, in the charset that decoded them, so their bytes stay the same
    BufferedWriter bw = new BufferedWriter(new FileWriter(fOut, charset));

    int lines = grep(cb, bw);

    // Closing the writer flushes the buffered lines; until then the output file may be incomplete.
    bw.close();
    fc.close();
    return lines;
  }

  protected void setupGUI()
  {
	
	try
	{
	// On failure the default look and feel stays in place; the error is only printed.
	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}
	catch(Exception e)
	{
	System.out.println("Error setting native LAF: " + e);
	} 
	
    f = new JFrame("Search in File");
    f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    f.setBackground(Color.white);

    f.setLayout(new BorderLayout());
    Container c1 = new Container();
    c1.setLayout(new FlowLayout());
    tfFileNameOpen = new JTextField();
    tfFileNameOpen.setColumns(50);
    c1.add(tfFileNameOpen);
    bSelectFileOpen = new JButton("Select File to Search");
    bSelectFileOpen.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // create the file-chooser
        JFileChooser jfc = new JFileChooser();
        if (JFileChooser.APPROVE_OPTION == jfc.showOpenDialog(f)) {
          // This local f is the chosen file and hides the frame field f inside this block.
          File f = jfc.getSelectedFile();
          tfFileNameOpen.setText(f.getAbsolutePath());
        }
      }
    });
    c1.add(bSelectFileOpen);
    f.add(c1, BorderLayout.PAGE_START);

    Container c2 = new Container();
    c2.setLayout(new FlowLayout());
    tfFileNameSave = new JTextField();
    tfFileNameSave.setColumns(50);
    c2.add(tfFileNameSave);
    bSelectFileSave = new JButton("Select File for Results");
    bSelectFileSave.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // create the file-chooser
        JFileChooser jfc = new JFileChooser();
        if (JFileChooser.APPROVE_OPTION == jfc.showSaveDialog(f)) {
          File f = jfc.getSelectedFile();
          tfFileNameSave.setText(f.getAbsolutePath());
        }
      }
    });
    c2.add(bSelectFileSave);
    f.add(c2, BorderLayout.CENTER);

    Container c3 = new Container();
    c3.setLayout(new FlowLayout());
    tfSearchString = new JTextField();
    tfSearchString.setColumns(30);
    c3.add(tfSearchString);
    bSearch = new JButton("Search for");
    bSearch.addActionListener(new ActionListener() {
      // An expression that fails to compile returns here, before any file is opened or created.
      public void actionPerformed(ActionEvent ae) {

        // search for input-string
        if (!Grep.compile(tfSearchString.getText()))
          return;
        try {
          File f1 = null;
          File f2 = null;

          f1 = new File(tfFileNameOpen.getText());
          f2 = new File(tfFileNameSave.getText());
          // compareTo compares the paths as typed, so entering the same name twice is refused
          // before the output could overwrite the input while it is being read.
          if (f1 == null || f2 == null || 0 == f1.compareTo(f2)) {
            System.err.println("Error with file, or same name specified");
          } else {
            int lines = grep(f1, f2);

            // show dialog with result-message
            JOptionPane.showMessageDialog(f, lines + " lines exported.", "Search Results", JOptionPane.INFORMATION_MESSAGE);
          }
        } catch (IOException ex) {
          System.err.println("Invalid file: " + ex);
        }
      }
    });
    c3.add(bSearch);
    f.add(c3, BorderLayout.PAGE_END);

    f.validate();
    // pack sets the frame's size from its contents; centring comes after it because it uses that
    // size.
    f.pack();
    // centered in Screen
    f.setLocationRelativeTo(null);
    f.setVisible(true); 
  }

  @Override
  public void run(){
	setupGUI();   
  }
  
  public static void main(String[] args) {
    // main returns at once; the new thread builds and shows the window.
    new Grep().start();
  }
}
