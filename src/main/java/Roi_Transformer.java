/*
 * Fits a set of template ROIs, one zip resource per segment name, over the current ImageJ image
 * and reports which template region holds each cell ROI taken from the ROI Manager. run reads the
 * image and the cells, loads the template set and opens the Swing window. Each slider or segment
 * change writes the shared fields (dx, dy, angle, scaleX, scaleY, segIDX) and redraws the overlay
 * through createBatchOverlay, which maps every template ROI with transformRoi. A template set must
 * be loaded before any overlay or export, because loading also sets the offsets ox and oy that
 * transformRoi adds to every point. Finish builds a table of cell centres, the region name holding
 * each centre, and the centre mapped back into template space by retransformPoint, then writes CSV
 * and/or .xls files beside the image; a second window steps through the cells to assign group
 * numbers.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.io.RoiDecoder;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * ImageJ calls run once per launch; Reset calls it again on the same instance, so every field
 * below keeps its value across a reset unless the Reset handler or run sets it.
 */
public class Roi_Transformer implements PlugIn {

    private ImagePlus imp;
    /**
     * Cell ROIs read from the ROI Manager in run. Flip Image replaces them in place with mirrored
     * copies, and the grouping window writes their group numbers; the export reads them in this
     * order.
     */
    private Roi[] cellRois = new Roi[0];
    /**
     * Segment names in dropdown order; each name also selects the bundled resource
     * ROIS/DH_<name>.zip, and segIDX indexes this array.
     */
    private final String[] segments = {
            "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8",
            "T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8", "T9", "T10", "T11", "T12", "T13",
            "L1", "L2", "L3", "L4", "L5", "L6",
            "S1", "S2", "S3", "S4",
            "X1", "X2", "X3"
    };

    private int segIDX = 0;

    /**
     * Offset that moves the centre of the first template ROI's bounds onto the image centre;
     * loadRoisFromJar sets it and transformRoi adds it to every output point.
     */
    private double ox = 0;
    private double oy = 0;
    /**
     * Centre of the first template ROI's bounds in template coordinates; rotation and scaling
     * pivot on it, and it is exported as the centroid.
     */
    private double cx = 0;
    private double cy = 0;
    /**
     * User transforms from the sliders: shift in pixels, rotation in degrees, and per-axis scale
     * factors.
     */
    private double dx = 0;
    private double dy = 0;
    private double angle = 0;
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    /**
     * Toggled by each press of Flip Image and exported, so an even number of flips reads false.
     */
    private boolean mirrored = false;
    private boolean expXLS = true;
    private boolean expCSV = false;

    /**
     * Template ROIs as decoded from the zip. DHOverlay holds their transformed copies in the same
     * order, so index i in one list matches index i in the other.
     */
    private ArrayList<Roi> DHRois = new ArrayList<>();
    private ArrayList<Roi> DHOverlay = new ArrayList<>();

    /**
     * Index into cellRois of the cell shown in the grouping window; the step buttons keep it
     * between 0 and cellRois.length - 1.
     */
    int cellSel = 0;

    private JFrame groupFrame;
    private JPanel imagePanel;
    private JList<Integer> groupList;

    @Override
    public void run(String arg) {
        // IJ.getImage shows an error and aborts the plugin when no image is open, so imp is set
        // for everything below.
        imp = IJ.getImage();

        // Loading must come before createBatchOverlay, since it fills DHRois and sets ox and oy.
        // Each run starts on the first segment.
        DHRois = loadRoisFromJar("C1");

        // Without a ROI Manager window, cellRois keeps its earlier value: empty on the first run,
        // the previous cells after Reset.
        if(RoiManager.getInstance() != null) {
            RoiManager rm = RoiManager.getInstance();
            cellRois = rm.getRoisAsArray();
        }

        // The window is built later on the Swing event thread, while the first overlay is drawn at
        // once on the calling thread.
        SwingUtilities.invokeLater(this::createGUI);

        createBatchOverlay();
    }

    private void createGUI() {
        JFrame frame = new JFrame("ROI Transformer");
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
        frame.setBounds(50,50,500,500);

        // Dropdown menu for segment selection
        JComboBox<String> selectionDropdown = new JComboBox<>(segments);
        selectionDropdown.setSelectedIndex(segIDX);
        // The arrow buttons also route through this listener, so any change of selection reloads
        // the template set (which resets ox and oy) and redraws the overlay.
        selectionDropdown.addActionListener(e -> {
            segIDX = selectionDropdown.getSelectedIndex();
            DHRois = loadRoisFromJar(segments[segIDX]);
            createBatchOverlay();
        });

        // Switch to previous segment button
        JButton switchButtonLEFT = new JButton();
        switchButtonLEFT.setText("<");
        // Steps back one segment. Any exception raised while doing so, by the combo box or by this
        // listener, puts segIDX and the selection back on the first entry.
        switchButtonLEFT.addActionListener(e -> {
            try {
                selectionDropdown.setSelectedIndex(--segIDX);
            }
            catch (Exception e1) {
                segIDX = 0;
                selectionDropdown.setSelectedIndex(segIDX);
            }
        });

        // Switch to next segment button
        JButton switchButtonRIGHT = new JButton();
        switchButtonRIGHT.setText(">");
        // Steps forward one segment. Past the last entry the combo box rejects the index before
        // any listener runs, so only segIDX is clamped to the last index and the selection stays
        // put.
        switchButtonRIGHT.addActionListener(e -> {
            try {
                selectionDropdown.setSelectedIndex(++segIDX);
            }
            catch (Exception e1) {
                segIDX = segments.length - 1;
            }
        });

        // Button to flip the image horizontally
        JButton flipButton = new JButton();
        flipButton.setText("Flip Image");
        flipButton.addActionListener(e -> {
            // Flip every plane of the image horizontally
            ImageStack stack = imp.getStack();
            for (int s = 1; s <= stack.getSize(); s++) {
                stack.getProcessor(s).flipHorizontal();
            }
            imp.updateAndDraw();

            // Mirror ROIs
            RoiManager rm = RoiManager.getRoiManager();
            rm.reset();
            int w = imp.getWidth();
            for(int i = 0; i < cellRois.length; i++) {
                // With centre (0,0), a shift of (w - ox, -oy), no rotation and scale (-1, 1), the
                // ox and oy that transformRoi adds cancel, and each point x maps to w - x with y
                // unchanged. Example: w = 512, x = 100 gives 412.
                Roi tempRoi = transformRoi(cellRois[i],0,0,w-ox,-oy,0, -1, 1);
                // transformRoi returns a new polygon without the cell's name or group, so both are
                // copied back from the old ROI before it is replaced.
                tempRoi.setProperty("Position", "none");
                tempRoi.setName(cellRois[i].getName());
                tempRoi.setGroup(cellRois[i].getGroup());
                cellRois[i] = tempRoi;
                rm.add(tempRoi,-1);
            }
            mirrored = !mirrored;
            rm.runCommand("Show all");
        });

        // Slider for horizontal movement
        int iw = imp.getWidth()/2;
        JSlider xSlider = new JSlider(-iw, iw, 0);
        xSlider.setBorder(BorderFactory.createTitledBorder("Move Left/Right (0 px)"));
        xSlider.addChangeListener(e -> {
            dx = xSlider.getValue();
            xSlider.setBorder(BorderFactory.createTitledBorder("Move Left/Right ("+dx+") px"));
            createBatchOverlay();
        });

        // Slider for vertical movement
        int ih = imp.getHeight()/2;
        JSlider ySlider = new JSlider(-ih, ih, 0);
        ySlider.setBorder(BorderFactory.createTitledBorder("Move Up/Down (0 px)"));
        ySlider.addChangeListener(e -> {
            dy = ySlider.getValue();
            ySlider.setBorder(BorderFactory.createTitledBorder("Move Up/Down ("+dy+") px"));
            createBatchOverlay();
        });

        // Slider for rotation
        JSlider rotSlider = new JSlider(-180, 180, 0);
        rotSlider.setBorder(BorderFactory.createTitledBorder("Rotation (0°)"));
        rotSlider.addChangeListener(e -> {
            angle = rotSlider.getValue();
            rotSlider.setBorder(BorderFactory.createTitledBorder("Rotation (" + angle + "°)"));
            createBatchOverlay();
        });

        // Slider for scale
        JSlider scaleSliderX = new JSlider(50, 200, 100);
        scaleSliderX.setBorder(BorderFactory.createTitledBorder("X Scale (100%)"));
        scaleSliderX.addChangeListener(e -> {
            scaleX = scaleSliderX.getValue() / 100.0;
            scaleSliderX.setBorder(BorderFactory.createTitledBorder("X Scale (" + scaleX*100 + "%)"));
            createBatchOverlay();
        });

        // Slider for scale
        JSlider scaleSliderY = new JSlider(50, 200, 100);
        scaleSliderY.setBorder(BorderFactory.createTitledBorder("Y Scale (100%)"));
        scaleSliderY.addChangeListener(e -> {
            scaleY = scaleSliderY.getValue() / 100.0;
            scaleSliderY.setBorder(BorderFactory.createTitledBorder("Y Scale (" + scaleY*100 + "%)"));
            createBatchOverlay();
        });

        // Button to finalize ROI transformations
        JButton finishButton = new JButton("Finish");
        // Checked exceptions from the export, such as a failure in retransformPoint, are rethrown
        // unchecked on the event thread; .xls write errors are reported inside the method instead.
        finishButton.addActionListener(e -> {
            try {
                makeCoordinatesTable();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });

        JButton resetButton = new JButton("Reset");
        // Disposes this window, clears the user transforms and restarts through run, which
        // re-reads the image and the ROI Manager and reloads the first segment. mirrored is left
        // as is, so it still matches the image pixels, which Reset does not unflip.
        resetButton.addActionListener(e -> {
            frame.dispose();
            dx = 0;
            dy = 0;
            angle = 0;
            scaleX = 1.0;
            scaleY = 1.0;
            cellSel = 0;
            segIDX = 0;


            run("");
        });

        JCheckBox xlsCheckBox = new JCheckBox("Export .xls-file",expXLS);
        xlsCheckBox.addActionListener(e -> {
            expXLS = xlsCheckBox.isSelected();
        });
        JCheckBox csvCheckBox = new JCheckBox("Export .csv-files",expCSV);
        csvCheckBox.addActionListener(e -> {
            expCSV = csvCheckBox.isSelected();
        });

        JButton groupButton = new JButton("Group Cells");
        groupButton.addActionListener(e -> {
            initgroupCells();
        });

        // Organize layout
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JPanel secondPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JPanel midPanel = new JPanel(new GridLayout(6,1));
        JPanel checkPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        topPanel.add(new JLabel("Select Segment:"));
        topPanel.add(selectionDropdown);
        topPanel.add(switchButtonLEFT);
        topPanel.add(switchButtonRIGHT);
        secondPanel.add(flipButton);
        midPanel.add(xSlider);
        midPanel.add(ySlider);
        midPanel.add(rotSlider);
        midPanel.add(scaleSliderX);
        midPanel.add(scaleSliderY);
        checkPanel.add(xlsCheckBox);
        checkPanel.add(csvCheckBox);
        bottomPanel.add(groupButton);
        bottomPanel.add(finishButton); // Add the "Finish" button
        bottomPanel.add(resetButton);

        // The frame uses BoxLayout along Y, which ignores these BorderLayout constraints, so the
        // panels stack top to bottom in the order they are added.
        frame.add(topPanel, BorderLayout.NORTH);
        frame.add(secondPanel,BorderLayout.CENTER);
        frame.add(midPanel, BorderLayout.CENTER);
        frame.add(checkPanel, BorderLayout.SOUTH);
        frame.add(bottomPanel, BorderLayout.SOUTH);

        frame.setVisible(true);
        frame.pack();
    }

    private void createBatchOverlay() {
        DHOverlay = new ArrayList<>();
        // The pivot comes from the first template ROI only; the rest of the set is rotated and
        // scaled about the same point, so the set keeps its shape.
        this.cx = DHRois.get(0).getBounds().getCenterX();
        this.cy = DHRois.get(0).getBounds().getCenterY();

        Overlay overlay = new Overlay();
        // DHOverlay is rebuilt on every redraw in the same order as DHRois, which the lamina
        // lookup in makeCoordinatesTable depends on.
        for (Roi dhRoi : DHRois) {
            Roi tempRoi = transformRoi(dhRoi, cx, cy);
            overlay.add(tempRoi);
            DHOverlay.add(tempRoi);
        }

        // Draw center point to check integrity
        int X = (int)Math.round(cx+ox+dx);
        int Y = (int)Math.round(cy+oy+dy);
        overlay.add(new PointRoi(X, Y));

        imp.setOverlay(overlay);
        imp.updateAndDraw();
    }

    private void initgroupCells() {
        // The grouping window needs at least one cell, since it shows cellRois[cellSel] at once.
        if (cellRois.length == 0) {
            IJ.error("Roi Transformer", "No cells: add them to the ROI Manager, then click Reset.");
            return;
        }
        int nCh = imp.getNChannels();

        int iw = imp.getWidth()/2;
        int ih = imp.getHeight()/2;

        // Create the frame for the channel images
        groupFrame = new JFrame("Group");
        groupFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        groupFrame.setLayout(new BoxLayout(groupFrame.getContentPane(), BoxLayout.Y_AXIS));
        // Placed by half the image size in screen coordinates, clamped by nothing, so a small
        // image can give a negative position.
        groupFrame.setLocation(iw-250,ih-250);

        JLabel groupLabel = new JLabel("Set Group: ");
        JPanel groupPanel = new JPanel();
        // Groups are limited to 0 to 9, shown as one row of 40-pixel cells.
        Integer[] gList = new Integer[] {0,1,2,3,4,5,6,7,8,9};
        groupList = new JList<>(gList);
        groupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        groupList.setLayoutOrientation(JList.VERTICAL_WRAP);
        groupList.setVisibleRowCount(1);
        groupList.setSize(500,50);
        groupList.setFixedCellWidth(40);
        groupList.setFixedCellHeight(40);
        // The selected index is the group number because the list holds 0 to 9 in order.
        // updateImagePanel also sets this selection, which writes the cell's current group back to
        // it unchanged.
        groupList.addListSelectionListener(e -> {
            cellRois[cellSel].setGroup(groupList.getSelectedIndex());
        });

        groupPanel.setLayout(new BoxLayout(groupPanel, BoxLayout.X_AXIS));
        groupPanel.add(groupLabel);
        groupPanel.add(groupList);

        // Both imagePanel and groupList must exist before updateImagePanel runs next, since it
        // fills the panel and sets the list selection.
        imagePanel = new JPanel(new GridLayout(1, nCh));  // one row, one column per channel

        // Initial update of the image panel
        updateImagePanel();

        JPanel switchPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton selectPrevButton = new JButton("<");
        selectPrevButton.setSize(200,50);
        selectPrevButton.addActionListener(e -> {
            if(cellSel > 0){
                cellSel--;
            }
            updateImagePanel();
        });
        JButton selectNextButton = new JButton(">");
        selectNextButton.setSize(200,50);
        selectNextButton.addActionListener(e -> {
            if(cellSel < cellRois.length-1){
                cellSel++;
            }
            updateImagePanel();
        });
        switchPanel.add(selectPrevButton);
        switchPanel.add(selectNextButton);

        JPanel finishPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton finishButton = new JButton("Finish");
        finishButton.setSize(60,30);
        // Writes the regrouped cells back by clearing the ROI Manager and adding cellRois in
        // order, then closes the window.
        finishButton.addActionListener(e -> {
            RoiManager rm = RoiManager.getRoiManager();
            rm.reset();
            for(Roi cell: cellRois) {
                rm.addRoi(cell);
            }
            groupFrame.dispose();
        });
        finishPanel.add(finishButton); // Add the "Finish" button

        // Add the image panel to the frame
        groupFrame.add(imagePanel);
        groupFrame.add(groupPanel);
        groupFrame.add(switchPanel);
        groupFrame.add(finishPanel);
        // Before the frame is shown the panel has not been laid out, so its width reads 0 and the
        // frame opens 500 wide.
        groupFrame.setSize(Math.max(imagePanel.getWidth(),500), 300);
        groupFrame.setVisible(true);

    }

    /**
     * Rebuilds one thumbnail per channel for the cell at cellSel and syncs the group list to that
     * cell. imagePanel and groupList must already exist.
     */
    private void updateImagePanel() {
        // Clear existing images from the panel
        imagePanel.removeAll();

        int nCh = imp.getNChannels();

        Rectangle bounds = cellRois[cellSel].getBounds();
        int x = bounds.x;
        int y = bounds.y;
        int w = bounds.width;
        int h = bounds.height;

        // Loop through the channels and add images to the panel
        for (int ch = 1; ch <= nCh; ch++) {
            // The crop is five times the cell's bounds with the cell in the middle, clipped to the
            // image, and the yellow rectangle outlines the cell in crop coordinates. Example:
            // bounds at (100,50), 10×8, give a crop at (80,34) of 50×40 with the rectangle at
            // (20,16).
            Roi cropRect = new Roi(x-w*2, y-h*2, w*5, h*5);
            // setC picks the channel, so getProcessor and crop below work on that channel's plane.
            imp.setDisplayMode(IJ.COLOR);
            imp.setC(ch);
            imp.setRoi(cropRect);
            // ImageJ clips the selection to the image, so the yellow outline is placed relative to
            // the clipped crop. Example: bounds at (5,5), 10×8, ask for (-15,-11) but crop from
            // (0,0), so the rectangle is drawn at (5,5).
            Rectangle crop = imp.getProcessor().getRoi();
            ImageProcessor ip = imp.getProcessor().crop();
            // Converted to RGB so the yellow outline shows whatever the source bit depth.
            ip = ip.convertToRGB();
            ip.setColor(Color.yellow);
            ip.drawRect(x-crop.x, y-crop.y, w, h);

            BufferedImage bImg = ip.getBufferedImage();
            // Every crop is forced to 100×100, so the cell's aspect ratio is not kept in the
            // thumbnail.
            Image scaledImg = bImg.getScaledInstance(100, 100, Image.SCALE_SMOOTH);
            JLabel label = new JLabel(new ImageIcon(scaledImg));
            label.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
            imagePanel.add(label);
        }
        // The image keeps the last channel and the last crop rectangle as its current selection
        // after this loop.
        groupList.setSelectedIndex(cellRois[cellSel].getGroup());

        // Refresh the image panel
        imagePanel.revalidate();
        imagePanel.repaint();
    }


    /**
     * Reads ROIS/DH_<seg>.zip from the classpath and decodes each .roi entry, in zip order,
     * through a temporary file, since RoiDecoder here takes a file path. Returns null after
     * showing an error when the resource is missing, holds no decodable .roi, or reading fails.
     */
    private ArrayList<Roi> loadRoisFromJar(String seg) {
        String internalZipPath = "ROIS/DH_" + seg + ".zip"; // path inside the .jar

        try {
            InputStream input = getClass().getResourceAsStream("/" + internalZipPath);
            if (input == null) {
                IJ.error("Could not find ROI set: " + internalZipPath);
                return null;
            }

            // Create temp dir to extract .roi files
            File tempDir = Files.createTempDirectory("roi_temp").toFile();
            // Each extracted file is deleted right after decoding, so only the empty directory
            // remains for deleteOnExit.
            tempDir.deleteOnExit();

            ZipInputStream zis = new ZipInputStream(input);
            ZipEntry entry;
            ArrayList<Roi> rois = new ArrayList<>();

            // Entries not ending in .roi (any case) are skipped; entries RoiDecoder cannot read
            // yield null and are dropped.
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().toLowerCase().endsWith(".roi")) {
                    File roiFile = new File(tempDir, entry.getName());
                    roiFile.getParentFile().mkdirs(); // Ensure directories exist

                    try (FileOutputStream fos = new FileOutputStream(roiFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // read on a ZipInputStream stops at the end of the current entry, so this
                        // copies exactly one entry.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }

                    Roi roi = new RoiDecoder(roiFile.getAbsolutePath()).getRoi();
                    roiFile.delete();
                    if (roi != null) {
                        rois.add(roi);
                    }
                }
            }

            zis.close();

            if (rois.isEmpty()) {
                IJ.error("No .roi files found in: " + internalZipPath);
                return null;
            }

            // The first ROI in zip order is the reference: its bounds centre is moved onto the
            // image centre.
            Rectangle bounds = rois.get(0).getBounds();

            // Example: on a 512×512 image, bounds at (100,80) of 200×150 have centre (200,155), so
            // ox = 256 - 200 = 56 and oy = 256 - 155 = 101.
            ox = (imp.getWidth()/2.0)-(bounds.getX()+(bounds.getWidth()/2.0));
            oy = (imp.getHeight()/2.0)-(bounds.getY()+(bounds.getHeight()/2.0));
            imp.updateAndDraw();

            return rois;

        } catch (Exception e) {
            IJ.error("Error loading ROI set: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds one row per cell in cellRois order from the cell's bounds centre, its region in the
     * current overlay and that point mapped back to template space, shows the table, then writes
     * the chosen files into the image's folder. The table is shown even when the image has no
     * folder and nothing is written.
     */
    private void makeCoordinatesTable() throws Exception {
        ArrayList<String> cellNames = new ArrayList<>();
        ArrayList<String> laminaPositions = new ArrayList<>();
        ArrayList<Integer> xCoordinates = new ArrayList<>();
        ArrayList<Integer> yCoordinates = new ArrayList<>();
        ArrayList<Double> RxCoordinates = new ArrayList<>();
        ArrayList<Double> RyCoordinates = new ArrayList<>();
        ArrayList<Integer> cellGroups = new ArrayList<>();
        ArrayList<String> cellSegments = new ArrayList<>(); // Segment info for each cell

        for (Roi cell : cellRois) {
            cellNames.add(imp.getTitle() + ":" + cell.getName());

            // The centre of the cell's bounding box, rounded to whole pixels, stands for the cell
            // in every column.
            int ctX = (int) Math.round(cell.getBounds().getCenterX());
            int ctY = (int) Math.round(cell.getBounds().getCenterY());

            boolean found = false;
            // Search starts at 1, so the first template ROI, the one used for centring, is never
            // reported as a region. The first region containing the centre wins. The name comes
            // from DHRois because the transformed copies carry no names.
            for (int i = 1; i < DHOverlay.size(); i++) {
                if (DHOverlay.get(i).contains(ctX, ctY)) {
                    found = true;
                    laminaPositions.add(DHRois.get(i).getName());
                    break;
                }
            }
            if (!found) {
                laminaPositions.add("Not in dorsal horn");
            }

            xCoordinates.add(ctX);
            yCoordinates.add(ctY);
            // RX and RY are offsets from the template pivot in template units; see
            // retransformPoint. Example: with scale 2 and angle 90, a cell at (256,271) with pivot
            // landing at (256,251) gives (10, 0).
            RxCoordinates.add(retransformPoint(new double[] {ctX,ctY})[0]);
            RyCoordinates.add(retransformPoint(new double[] {ctX,ctY})[1]);

            cellGroups.add(cell.getGroup());

            // Add current segment name for each cell
            cellSegments.add(segments[segIDX]);
        }

        ResultsTable rt = new ResultsTable(cellNames.size());
        for (int i = 0; i < cellNames.size(); i++) {
            rt.setValue("Name", i, cellNames.get(i));
            rt.setValue("X", i, xCoordinates.get(i));
            rt.setValue("Y", i, yCoordinates.get(i));
            rt.setValue("Group", i, cellGroups.get(i));
            rt.setValue("RX", i, RxCoordinates.get(i));
            rt.setValue("RY", i, RyCoordinates.get(i));
            rt.setValue("Lamina", i, laminaPositions.get(i));
            rt.setValue("Segment", i, cellSegments.get(i)); // Add segment column
        }

        rt.show("Coordinates Table");

        // Original file info is null for an image that was never loaded from or saved to disk, so
        // there is no folder to write to.
        FileInfo inf = imp.getOriginalFileInfo();
        if (inf == null) {
            IJ.error("Roi Transformer", "Save the image first: the files go into its folder.");
            return;
        }
        String dir = inf.directory;
        String name = imp.getTitle();

        // CSV export writes two files: the cell table and a Parameter/Value table with the user
        // transforms, the pivot and the mirror flag.
        if (expCSV) {
            rt.saveAs(dir + File.separator + "Coordinates_" + name + ".csv");
            ResultsTable tt = new ResultsTable();
            tt.setValue("Parameter", 0, "X");
            tt.setValue("Value", 0, dx);
            tt.setValue("Parameter", 1, "Y");
            tt.setValue("Value", 1, dy);
            tt.setValue("Parameter", 2, "Rotation");
            tt.setValue("Value", 2, angle);
            tt.setValue("Parameter", 3, "ScaleX");
            tt.setValue("Value", 3, scaleX);
            tt.setValue("Parameter", 4, "ScaleY");
            tt.setValue("Value", 4, scaleY);
            tt.setValue("Parameter", 5, "Centroid X");
            tt.setValue("Value", 5, cx);
            tt.setValue("Parameter", 6, "Centroid Y");
            tt.setValue("Value", 6, cy);
            tt.setValue("Parameter", 7, "Mirrored");
            String mStr;
            if (mirrored) {
                mStr = "True";
            } else {
                mStr = "False";
            }
            tt.setValue("Value", 7, mStr);
            tt.saveAs(dir + File.separator + "Transformations_" + name + ".csv");
        }

            // The .xls file holds the same two tables as two sheets, plus the image name as the
            // first transformation row.
            if (expXLS) {
                // Use HSSF for Excel 97-2003 (.xls)
                Workbook wb = new HSSFWorkbook();
                Sheet cellSheet = wb.createSheet("Cell_Data");
                Sheet transformationsSheet = wb.createSheet("Transformations_Data");

                Row header = cellSheet.createRow(0);
                header.createCell(0).setCellValue("Name");
                header.createCell(1).setCellValue("X");
                header.createCell(2).setCellValue("Y");
                header.createCell(3).setCellValue("Group");
                header.createCell(4).setCellValue("RX");
                header.createCell(5).setCellValue("RY");
                header.createCell(6).setCellValue("Lamina");
                header.createCell(7).setCellValue("Segment");

                for (int i = 0; i < cellNames.size(); i++) {
                    // Row 0 holds the headers, so cell i goes on row i + 1.
                    Row row = cellSheet.createRow(i + 1);
                    row.createCell(0).setCellValue(cellNames.get(i));
                    row.createCell(1).setCellValue(xCoordinates.get(i));
                    row.createCell(2).setCellValue(yCoordinates.get(i));
                    row.createCell(3).setCellValue(cellGroups.get(i));
                    row.createCell(4).setCellValue(RxCoordinates.get(i));
                    row.createCell(5).setCellValue(RyCoordinates.get(i));
                    row.createCell(6).setCellValue(laminaPositions.get(i));
                    row.createCell(7).setCellValue(cellSegments.get(i));
                }

                Row nameRow = transformationsSheet.createRow(0);
                nameRow.createCell(0).setCellValue("Image Name");
                nameRow.createCell(1).setCellValue(name);

                Row xRow = transformationsSheet.createRow(1);
                xRow.createCell(0).setCellValue("X");
                xRow.createCell(1).setCellValue(dx);

                Row yRow = transformationsSheet.createRow(2);
                yRow.createCell(0).setCellValue("Y");
                yRow.createCell(1).setCellValue(dy);

                Row rotationsRow = transformationsSheet.createRow(3);
                rotationsRow.createCell(0).setCellValue("Rotation");
                rotationsRow.createCell(1).setCellValue(angle);

                Row scaleXRow = transformationsSheet.createRow(4);
                scaleXRow.createCell(0).setCellValue("ScaleX");
                scaleXRow.createCell(1).setCellValue(scaleX);

                Row scaleYRow = transformationsSheet.createRow(5);
                scaleYRow.createCell(0).setCellValue("ScaleY");
                scaleYRow.createCell(1).setCellValue(scaleY);

                Row centroidXRow = transformationsSheet.createRow(6);
                centroidXRow.createCell(0).setCellValue("Centroid X");
                centroidXRow.createCell(1).setCellValue(cx);

                Row centroidYRow = transformationsSheet.createRow(7);
                centroidYRow.createCell(0).setCellValue("Centroid Y");
                centroidYRow.createCell(1).setCellValue(cy);

                Row mirrorRow = transformationsSheet.createRow(8);
                mirrorRow.createCell(0).setCellValue("Mirrored");
                // Written as a boolean cell, while the CSV writes the text True or False.
                mirrorRow.createCell(1).setCellValue(mirrored);

                try (FileOutputStream fileOut = new FileOutputStream(dir+"Coordinates_" + name + ".xls")) {
                    wb.write(fileOut);
                } catch (IOException e) {
                    IJ.error("Roi Transformer", "Could not write the .xls file: " + e.getMessage());
                }
            }
    }

    /**
     * Maps every vertex of roi by: subtract pivot (cx, cy), scale, rotate, then add the pivot back
     * plus the shift and ox, oy. Optional params override, in order, dx, dy, angle, scaleX,
     * scaleY; fields fill the missing ones. Returns a new POLYGON ROI without name or group, or
     * roi itself when no polygon can be obtained.
     */
    private Roi transformRoi(Roi roi, double cx, double cy, double... params) {

        double DX = (params.length > 0) ? params[0] : dx,
                DY = (params.length > 1) ? params[1] : dy,
                ANGLE = (params.length > 2) ? params[2] : angle;
        double SCALEX = (params.length > 3) ? params[3] : scaleX;
        double SCALEY = (params.length > 4) ? params[4] : scaleY;

        Polygon p;
        // Non-polygon ROIs such as rectangles and ovals are sampled into a polygon with points 1
        // pixel apart, so their curves survive rotation.
        if(!(roi instanceof PolygonRoi)) {
            FloatPolygon floatPoly = roi.getInterpolatedPolygon(1.0, false);
            PolygonRoi polyRoi = new PolygonRoi(floatPoly, Roi.POLYGON);
            p = polyRoi.getPolygon();
        }
        else{
            p = roi.getPolygon();
        }

        if (p == null) {
            return roi; // Return original ROI if conversion fails
        }

        int n = p.npoints;
        int[] x = new int[n];
        int[] y = new int[n];
        // With y pointing down in image coordinates, a positive angle turns the shape clockwise on
        // screen.
        double angleRad = Math.toRadians(ANGLE);

        for (int i = 0; i < n; i++) {
            double px = p.xpoints[i];
            double py = p.ypoints[i];

            // Translate to origin
            double localX = px - cx;
            double localY = py - cy;

            // Scale
            localX = localX*SCALEX;
            localY = localY*SCALEY;

            // Rotate
            double rotatedX = localX * Math.cos(angleRad) - localY * Math.sin(angleRad);
            double rotatedY = localX * Math.sin(angleRad) + localY * Math.cos(angleRad);

            // Translate back
            x[i] = (int) Math.round(cx + rotatedX + DX + ox);
            y[i] = (int) Math.round(cy + rotatedY + DY + oy);
        }

        return new PolygonRoi(x, y, n, Roi.POLYGON);
    }


    /**
     * Inverts transformRoi's mapping for the current field values, undoing the steps in reverse
     * order: subtract where the pivot lands, rotate by minus the angle, then divide by the scales.
     * The pivot is not added back, so the result is relative to (cx, cy). Throws when point does
     * not hold exactly two values.
     */
    private double[] retransformPoint(double[] point) throws Exception {

        double X = cx+ox+dx;
        double Y = cy+oy+dy;

        // scaleX and scaleY come from a slider with a minimum of 0.5, so these divisions see no
        // zero.
        double SCALEX = 1/scaleX;
        double SCALEY = 1/scaleY;
        double angleRad = Math.toRadians(-angle);

        if(point.length != 2){
            throw new Exception("Point length must be 2");
        }

        // Translate back
        double localX = point[0] - X;
        double localY = point[1] - Y;

        // Rotate
        double rotatedX = localX * Math.cos(angleRad) - localY * Math.sin(angleRad);
        double rotatedY = localX * Math.sin(angleRad) + localY * Math.cos(angleRad);

        // Scale
        double x = rotatedX*SCALEX;
        double y = rotatedY*SCALEY;

        return new double[] {x,y};
    }
}
