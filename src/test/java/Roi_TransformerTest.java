/*
 * Tests an ImageJ plug-in run by the name Roi_Transformer by driving its Swing windows the way a
 * user would, finding controls by type or text and acting on them on the event dispatch thread.
 * Each test calls start, which writes a multi-channel 16-bit TIFF to a fresh temporary folder,
 * reopens it, fills the ROI Manager with 10×10 square cells and runs the plug-in. Assertions then
 * read the first overlay element (the template outline), the ROI Manager, and the .xls workbook
 * that Finish writes beside the image, read back with Apache POI. The fields imp and dir are set
 * by start and used by outline, export and close, and close runs after every test.
 */
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.gui.NewImage;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Drives the plug-in through its windows, as a user does in ImageJ. Runs under Xvfb. */
public class Roi_TransformerTest {

    /**
     * Image size in pixels; the expected template centre (W/2, H/2) = (200, 100) comes from it.
     */
    private static final int W = 400, H = 200;
    /**
     * Opened by start and closed in close; the last test swaps in an unsaved image, which close
     * then handles instead.
     */
    private ImagePlus imp;
    /**
     * Temporary folder holding cells.tif; export and the csv checks look for the plug-in's output
     * files here, next to the image.
     */
    private File dir;

    /** Saves a W×H 16-bit image of nCh channels (pixel = x + 1000·channel), opens it, shows it,
     *  puts the given cells ({name, x, y} of 10×10 squares) in the ROI Manager and runs the plug-in. */
    private JFrame start(int nCh, Object[]... cells) throws Exception {
        dir = Files.createTempDirectory("rt").toFile();
        ImagePlus made = NewImage.createShortImage("cells", W, H, nCh, NewImage.FILL_BLACK);
        for (int c = 1; c <= nCh; c++) {
            short[] px = (short[]) made.getStack().getPixels(c);
            // Stack pixels run row by row, so i % W is the x coordinate; for example, x = 389 in
            // channel 3 holds 3389.
            for (int i = 0; i < px.length; i++) px[i] = (short) (i % W + 1000 * c);
        }
        // Marks the nCh slices as channels (one z-slice, one frame), so the saved TIFF is a
        // multi-channel image.
        made.setDimensions(nCh, 1, 1);
        IJ.saveAsTiff(made, new File(dir, "cells.tif").getPath());
        // Reopening from disk gives the image a file and folder; the last test shows that an image
        // without one gets no output files.
        imp = IJ.openImage(new File(dir, "cells.tif").getPath());
        imp.show();
        // Reuses an open ROI Manager, and reset clears cells left by an earlier test.
        RoiManager rm = RoiManager.getInstance() != null ? RoiManager.getInstance() : new RoiManager();
        rm.reset();
        for (Object[] c : cells) {
            // c[1] and c[2] are the top-left corner, so a cell's centre lies 5 px further on each
            // axis: (220, 130) gives (225, 135).
            Roi roi = new Roi((Integer) c[1], (Integer) c[2], 10, 10);
            roi.setName((String) c[0]);
            rm.addRoi(roi);
        }
        IJ.runPlugIn("Roi_Transformer", "");
        // window waits for the event thread first, so the plug-in's window is already built when
        // it is looked up.
        return window("ROI Transformer");
    }

    /**
     * Runs once before all tests so that IJ.runPlugIn, the ROI Manager and the image windows have
     * an ImageJ instance.
     */
    @BeforeClass
    public static void imageJ() {
        new ImageJ(ImageJ.NO_SHOW);   // the host, as when the user starts ImageJ
    }

    @After
    public void close() throws Exception {
        // Disposes every JFrame, including the plug-in's main and Group windows; clearing changes
        // lets the image close without a save prompt.
        for (Window w : Window.getWindows()) if (w instanceof JFrame) w.dispose();
        if (imp != null) { imp.changes = false; imp.close(); }
    }

    private static JFrame window(String title) throws Exception {
        // An empty task run with invokeAndWait returns only after all earlier queued events, such
        // as building the window, have run.
        SwingUtilities.invokeAndWait(() -> { });
        // isDisplayable skips disposed frames, so a window closed by Reset is not found again;
        // null is returned when nothing matches.
        for (Frame f : Frame.getFrames())
            if (f instanceof JFrame && f.isDisplayable() && title.equals(f.getTitle())) return (JFrame) f;
        return null;
    }

    /**
     * Depth-first search in component-tree order; the tests rely on this order, as slider 0 moves
     * in x, 1 in y, 2 rotates and 3 and 4 scale width and height.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) found.add(type.cast(k));
            if (k instanceof Container) found.addAll(find((Container) k, type));
        }
        return found;
    }

    /**
     * Clicks the first button whose text matches exactly, waiting on the event thread, and fails
     * the test if none matches.
     */
    private static void click(JFrame f, String text) throws Exception {
        for (AbstractButton b : find(f, AbstractButton.class))
            if (b.getText().equals(text)) { onEdt(b::doClick); return; }
        fail("no button " + text);
    }

    /**
     * Waiting lets the change and its listeners finish before the next assertion reads the overlay
     * or the files.
     */
    private static void onEdt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    /** Clicks Finish and reads the written .xls back: sheet 0 is Cell_Data, 1 Transformations_Data. */
    private Workbook export(JFrame f) throws Exception {
        click(f, "Finish");
        // The plug-in names the workbook Coordinates_ plus the image file name; the stream closes
        // once HSSFWorkbook has read it.
        try (FileInputStream in = new FileInputStream(new File(dir, "Coordinates_cells.tif.xls"))) {
            return new HSSFWorkbook(in);
        }
    }

    /**
     * Rows and columns count from 0 and row 0 holds headers; numbers come back as Double, so
     * assertions compare against values such as 150.0.
     */
    private static Object cell(Sheet s, int row, int col) {
        org.apache.poi.ss.usermodel.Cell c = s.getRow(row).getCell(col);
        switch (c.getCellType()) {
            case NUMERIC: return c.getNumericCellValue();
            case BOOLEAN: return c.getBooleanCellValue();
            default: return c.getStringCellValue();
        }
    }

    private static void closeRoiManager() {
        RoiManager.getInstance().reset();   // else close() asks whether to save
        RoiManager.getInstance().close();
    }

    /**
     * Overlay element 0 is the template outline, so its bounding box gives the template's size and
     * centre.
     */
    private Rectangle outline() { return imp.getOverlay().get(0).getBounds(); }

    @Test
    public void startCentresTheC1TemplateAndAPointOnTheImage() throws Exception {
        JFrame f = start(1, new Object[] {"cellA", 10, 10});
        assertNotNull(f);
        Overlay ov = imp.getOverlay();
        assertEquals(8, ov.size());   // outline, six laminae, centre point
        // C1 starts 200 px wide, centred on the image at (200, 100).
        assertEquals(200, outline().width);
        assertEquals(W / 2.0, outline().getCenterX(), 0.5);
        assertEquals(H / 2.0, outline().getCenterY(), 0.5);
        Roi point = ov.get(ov.size() - 1);
        assertTrue(point instanceof PointRoi);
        // The centre point is a 1×1 PointRoi exactly at (200, 100).
        assertEquals(new Rectangle(W / 2, H / 2, 1, 1), point.getBounds());
    }

    @Test
    public void withNoImageImageJSaysSoAndNoWindowOpens() throws Exception {
        // Sends the error to the Log instead of a blocking dialog; the catch also tolerates the
        // plug-in throwing.
        IJ.redirectErrorMessages();
        try {
            IJ.runPlugIn("Roi_Transformer", "");
        } catch (RuntimeException expected) { }
        assertNull(window("ROI Transformer"));
        assertTrue(IJ.getLog(), IJ.getLog().contains("no images open"));
    }

    @Test
    public void segmentChoiceLoadsEachTemplateAndStopsAtBothEnds() throws Exception {
        JFrame f = start(1, new Object[] {"cellA", 10, 10});
        JComboBox<?> box = find(f, JComboBox.class).get(0);
        // There are 34 templates; pressing < on the first one, C1, keeps it selected.
        assertEquals(34, box.getItemCount());
        click(f, "<");
        assertEquals("C1", box.getSelectedItem());
        assertEquals(200, outline().width);
        click(f, ">");
        assertEquals("C2", box.getSelectedItem());
        assertEquals(204, outline().width);
        // Choosing from the box also reloads the outline; X3 is the last item, so the following >
        // leaves it selected.
        onEdt(() -> box.setSelectedItem("X3"));
        assertEquals(332, outline().width);
        click(f, ">");
        assertEquals("X3", box.getSelectedItem());
        assertEquals(332, outline().width);
        click(f, "<");
        assertEquals("X2", box.getSelectedItem());
        assertEquals(328, outline().width);
        // Column 7 of a cell row holds the chosen segment's name.
        assertEquals("X2", cell(export(f).getSheetAt(0), 1, 7));
    }

    @Test
    public void slidersMoveRotateAndScaleTheTemplateAndTheExportUndoesThem() throws Exception {
        // The cell's centre, (225, 135), is 15 right of and 35 below the moved centre (210, 100).
        JFrame f = start(1, new Object[] {"cellA", 220, 130});
        List<JSlider> s = find(f, JSlider.class);
        // Moving 10 in x shifts the centre from 200 to 210, and the slider's border title shows
        // the value.
        onEdt(() -> s.get(0).setValue(10));
        assertEquals(210, outline().getCenterX(), 0.5);
        assertTrue(((TitledBorder) s.get(0).getBorder()).getTitle().contains("10"));
        onEdt(() -> s.get(1).setValue(-5));
        assertEquals(95, outline().getCenterY(), 0.5);
        // y goes back to 0, so the exported offsets come only from the x move.
        onEdt(() -> s.get(1).setValue(0));
        // Scale sliders are percentages: 150 turns C1's 200 px width into 300, and 50 turns its
        // 120 px height into 60.
        onEdt(() -> s.get(3).setValue(150));
        assertEquals(300, outline().width, 1);
        onEdt(() -> s.get(4).setValue(50));
        assertEquals(60, outline().height, 1);
        // A 90° turn swaps the bounding box to 60 wide and 300 high.
        onEdt(() -> s.get(2).setValue(90));
        assertEquals(60, outline().width, 1);
        assertEquals(300, outline().height, 1);
        assertTrue(((TitledBorder) s.get(2).getBorder()).getTitle().contains("90"));
        Sheet cells = export(f).getSheetAt(0);
        // Undo the move, the rotation by 90° and the scales 1.5 and 0.5.
        assertEquals(35 / 1.5, (Double) cell(cells, 1, 4), 1e-6);
        assertEquals(-15 / 0.5, (Double) cell(cells, 1, 5), 1e-6);
    }

    @Test
    public void flipMirrorsEveryChannelAndTheNamedGroupedCells() throws Exception {
        JFrame f = start(3, new Object[] {"cellA", 50, 40});
        // The group is set before flipping to check that the mirrored ROI keeps it.
        RoiManager.getInstance().getRoi(0).setGroup(2);
        click(f, "Flip Image");
        // Pixel x = 10 now holds what was at x = 399 - 10 = 389, in every channel.
        for (int c = 1; c <= 3; c++)
            assertEquals(389 + 1000 * c, imp.getStack().getProcessor(c).get(10, 5));
        Roi mirrored = RoiManager.getInstance().getRoi(0);
        assertEquals("cellA", RoiManager.getInstance().getName(0));
        assertEquals("cellA", mirrored.getName());
        assertEquals(2, mirrored.getGroup());
        // The square at x 50..60 mirrors to 400 - 60 = 340.
        assertEquals(new Rectangle(340, 40, 10, 10), mirrored.getBounds());
        // Row 8, column 1 of Transformations_Data holds the mirrored flag, which a second flip
        // turns back to false.
        assertEquals(true, cell(export(f).getSheetAt(1), 8, 1));
        click(f, "Flip Image");
        assertEquals(new Rectangle(50, 40, 10, 10), RoiManager.getInstance().getRoi(0).getBounds());
        assertEquals(false, cell(export(f).getSheetAt(1), 8, 1));
        closeRoiManager();   // a closed ROI Manager opens again with the cells
        click(f, "Flip Image");
        assertEquals(new Rectangle(340, 40, 10, 10), RoiManager.getInstance().getRoi(0).getBounds());
    }

    @Test
    public void groupWindowSetsGroupsShowsYellowOutlinesAndWritesThemBack() throws Exception {
        JFrame f = start(3, new Object[] {"cellA", 50, 40}, new Object[] {"cellB", 100, 40});
        click(f, "Group Cells");
        JFrame g = window("Group");
        List<JLabel> crops = find(g, JLabel.class);
        // Keeps only the labels that show crop images, one per channel.
        crops.removeIf(l -> l.getIcon() == null);
        assertEquals(3, crops.size());
        for (JLabel crop : crops) {
            BufferedImage b = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            b.getGraphics().drawImage(((ImageIcon) crop.getIcon()).getImage(), 0, 0, null);
            int yellow = 0;
            for (int y = 0; y < 100; y++)
                for (int x = 0; x < 100; x++) {
                    int p = b.getRGB(x, y);
                    // Counts a pixel as yellow when red and green are above 200 and blue is below
                    // 100.
                    if ((p >> 16 & 255) > 200 && (p >> 8 & 255) > 200 && (p & 255) < 100) yellow++;
                }
            assertTrue("no yellow outline", yellow > 50);
        }
        JList<?> groups = find(g, JList.class).get(0);
        // Going by the assertions after Finish, > and < give the shown cell the selected group, so
        // cellA ends in group 3 and cellB in group 5.
        onEdt(() -> groups.setSelectedIndex(3));
        click(g, ">");
        onEdt(() -> groups.setSelectedIndex(5));
        click(g, "<");
        assertEquals(3, groups.getSelectedIndex());
        // With the ROI Manager closed, Finish must open one again that holds the cells.
        closeRoiManager();
        click(g, "Finish");
        RoiManager rm = RoiManager.getInstance();
        assertEquals("cellA", rm.getRoi(0).getName());
        assertEquals(3, rm.getRoi(0).getGroup());
        assertEquals(5, rm.getRoi(1).getGroup());
        Sheet cells = export(f).getSheetAt(0);
        // Column 3 holds the group.
        assertEquals(3.0, cell(cells, 1, 3));
        assertEquals(5.0, cell(cells, 2, 3));
    }

    @Test
    public void finishShowsTheTableAndWritesXlsAndCsvFiles() throws Exception {
        // C1's outline spans x 100..300 and y 40..160 here, one lamina every 20 px from the top.
        JFrame f = start(1, new Object[] {"top", 145, 42}, new Object[] {"deep", 145, 142},
                new Object[] {"out", 5, 5});
        // Turns on csv output, so Finish also writes the two .csv files checked below.
        click(f, "Export .csv-files");
        Workbook wb = export(f);
        assertEquals("Cell_Data", wb.getSheetName(0));
        assertEquals("Transformations_Data", wb.getSheetName(1));
        Sheet cells = wb.getSheetAt(0);
        assertEquals("cells.tif:top", cell(cells, 1, 0));
        // top's centre (150, 47) minus the template centre (200, 100) gives columns 4 and 5: -50
        // and -53; y = 47 falls in the first band, 40..60.
        assertEquals(150.0, cell(cells, 1, 1));
        assertEquals(47.0, cell(cells, 1, 2));
        assertEquals(-50.0, cell(cells, 1, 4));
        assertEquals(-53.0, cell(cells, 1, 5));
        assertEquals("Lamina I", cell(cells, 1, 6));
        assertEquals("C1", cell(cells, 1, 7));
        assertEquals("Lamina VI", cell(cells, 2, 6));
        assertEquals("Not in dorsal horn", cell(cells, 3, 6));
        assertEquals("Centroid X", cell(wb.getSheetAt(1), 6, 0));
        assertEquals(100.0, cell(wb.getSheetAt(1), 6, 1));

        ResultsTable rt = ResultsTable.getResultsTable("Coordinates Table");
        assertEquals("Lamina VI", rt.getStringValue("Lamina", 1));
        ResultsTable csv = ResultsTable.open(new File(dir, "Coordinates_cells.tif.csv").getPath());
        assertEquals("Not in dorsal horn", csv.getStringValue("Lamina", 2));
        String t = new String(Files.readAllBytes(new File(dir, "Transformations_cells.tif.csv").toPath()));
        assertTrue(t, t.contains("Mirrored,False"));

        // An image that was never saved has no folder: the table shows, the user is told.
        f.dispose();
        // The old image is closed before imp is replaced, so close only has the new one left to
        // close.
        imp.close();
        imp = IJ.createImage("unsaved", "16-bit black", W, H, 1);
        imp.show();
        IJ.runPlugIn("Roi_Transformer", "");
        // Sends the save warning to the Log so no dialog blocks the test.
        IJ.redirectErrorMessages();
        click(window("ROI Transformer"), "Finish");
        // The table still lists all three cells.
        assertEquals(3, ResultsTable.getResultsTable("Coordinates Table").size());
        assertTrue(IJ.getLog(), IJ.getLog().contains("Save the image first"));
    }

    @Test
    public void everyTemplateNamesItsLaminaeInOrder() throws Exception {
        // Centres at y = 47, 67, ... 147 fall in successive 20 px bands, so each cell's name is
        // the lamina expected for it.
        JFrame f = start(1, new Object[] {"I", 195, 42}, new Object[] {"II", 195, 62},
                new Object[] {"III", 195, 82}, new Object[] {"IV", 195, 102},
                new Object[] {"V", 195, 122}, new Object[] {"VI", 195, 142});
        JComboBox<?> box = find(f, JComboBox.class).get(0);
        for (int i = 0; i < box.getItemCount(); i++) {
            int k = i;
            // Every one of the 34 templates is exported with the same cells.
            onEdt(() -> box.setSelectedIndex(k));
            Sheet cells = export(f).getSheetAt(0);
            for (int row = 1; row <= 6; row++)
                assertEquals("Lamina " + ((String) cell(cells, row, 0)).substring(10), cell(cells, row, 6));
        }
    }

    @Test
    public void resetStartsAgainOnC1UnmovedWithTheRoiManagerReread() throws Exception {
        JFrame f = start(1, new Object[] {"cellA", 50, 40});
        // Template, move, rotation and a new ROI all change after start, so Reset must undo the
        // first three and read the fourth.
        onEdt(() -> find(f, JComboBox.class).get(0).setSelectedItem("T1"));
        onEdt(() -> find(f, JSlider.class).get(0).setValue(30));
        onEdt(() -> find(f, JSlider.class).get(2).setValue(45));
        Roi added = new Roi(60, 60, 10, 10);
        added.setName("cellB");
        RoiManager.getInstance().addRoi(added);
        click(f, "Reset");
        // Reset disposes the old window and opens a new one.
        assertFalse(f.isDisplayable());
        JFrame again = window("ROI Transformer");
        assertEquals("C1", find(again, JComboBox.class).get(0).getSelectedItem());
        // C1 unmoved spans x 100..300 and y 40..160, centred at (200, 100).
        assertEquals(new Rectangle(100, 40, 200, 120), outline());
        Workbook wb = export(again);
        assertEquals("cells.tif:cellB", cell(wb.getSheetAt(0), 2, 0));
        assertEquals("C1", cell(wb.getSheetAt(0), 1, 7));
        for (int row = 1; row <= 5; row++)
            assertEquals(row < 4 ? 0.0 : 1.0, cell(wb.getSheetAt(1), row, 1));
    }
}
