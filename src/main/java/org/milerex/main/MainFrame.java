/*
 * Builds the main window, which first shows a row of large format buttons. Once a format is
 * picked, it switches to a compact bar of back, sign, verify, encrypt and decrypt buttons above a
 * centre area holding a tabbed pane of work panels. Two fields drive it: mode holds the chosen
 * format (1 PDF, 2 PKCS7, 3 XAdES, 4 ASiC) and operation holds the chosen action (1 sign, 2
 * verify, 3 encrypt, 4 decrypt), and each action handler switches on mode to pick which panel
 * classes fill the tabs. Menu texts, tooltips and tab titles come from a per-language properties
 * bundle in the working directory, and tab panels are registered with a TabHelper so a language
 * change can relabel them. Dropping a file on a format button, or calling openFile, jumps straight
 * into a mode.
 */
package org.milerex.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;
import org.milerex.asic.SignatureVerifyPanel;
import org.milerex.locale.Localizable;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.TabHelper;
import org.milerex.pkcs7.SignatureVerifierPanel;
import org.milerex.progress.ConfigDefaults;
import org.milerex.progress.ConfigFile;
import org.milerex.progress.ProxySettingsFrame;
import org.milerex.decrypt.EncryptDirectoryPanel;

/**
* <p>Main frame</p>
* <p>Title: Desktop Signer</p>
* <p>Description: Подпис с електронен подпис</p>
*/

public class MainFrame extends JFrame implements DropTargetListener{

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(MainFrame.class.getName());

    /**
     * Text for the discard confirmation dialog; it starts as a built-in string and is replaced
     * from the bundle key mainframe_msg1 on every loadLanguage call.
     */
    private String closeWarning="Работният панел ще бъде затворен. Искате ли да продължите?";

    /**
     * Format choice bar that showModeButtons puts at the top; it is assigned from the local
     * toolBar near the end of the constructor, so it is null until then.
     */
    private JToolBar actionToolBar;
    /**
     * Refers to the same object as topToolBar; layoutForMode puts it at the top once a format is
     * chosen.
     */
    private JToolBar navigationBar;
    /**
     * Static, so one progress bar is shared by every MainFrame; layoutForMode places it in the
     * centre of southPanel each time a mode is chosen, and re-adding it replaces the earlier
     * placement rather than duplicating it.
     */
    private static JProgressBar progressBar = new JProgressBar();
    /**
     * Holds the Localizable panels of the current tabbed pane; each action handler clears and
     * refills it, and loadLanguage calls refresh on it so open panels follow a language change.
     */
    private TabHelper tabHelper = new TabHelper();

    /**
     * Tabbed pane of the current action, rebuilt by each action handler; it stays null until the
     * first action, and the language listeners only touch it when operation is non-zero, which is
     * set in the same handlers.
     */
    private JTabbedPane tabbedPane;

    /**
     * Chosen format: 1 PDF, 2 PKCS7, 3 XAdES, 4 ASiC, set by the select methods; while it is 0 no
     * action switch case matches and no tab is added.
     */
    private int mode;

    /**
     * Last chosen action: 1 sign, 2 verify, 3 encrypt, 4 decrypt; the language listeners switch on
     * it to know which tab titles to rewrite, and 0 means no tabs exist yet.
     */
    private int operation;

    /**
     * Comma-separated list of format buttons to show, tested by substring with indexOf; with the
     * four entries here the ASiC button is left out and showModeButtons sizes the window for four
     * entries.
     */
    private String enabledOptions="PDF,PKCS7,XADES,EXIT";

    /**
     * Bundle of UI strings filled by loadLanguage; every getString call here assumes the key
     * exists, since getString throws MissingResourceException for a missing key.
     */
    private ResourceBundle messages;

    //Instance
    private static MainFrame instance;

    //Components
    private SignatureVerifierPanel pkcs7Panel;
    /**
     * Together with pkcs7Panel above, keeps the verify panel that showVerifyTabs just created, so
     * openFile can hand it a file.
     */
    private SignatureVerifyPanel asicPanel;

    private JMenuBar menuBar = new JMenuBar();
    private JMenu fileMenu = new JMenu();
    private JMenuItem exitItem = new JMenuItem();

    private JMenu settingsMenu = new JMenu();
    private JMenu languageMenu = new JMenu();
    private JRadioButtonMenuItem bulgarianItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem englishItem = new JRadioButtonMenuItem();
    /**
     * Its text is fixed here; loadLanguage does not relabel it.
     */
    private JMenuItem lanSettingsItem = new JMenuItem("LAN settings");

    private JMenu helpMenu = new JMenu();
    private JMenuItem helpContentsItem = new JMenuItem();

    private JToolBar topToolBar = new JToolBar();
    private JButton backButton = new JButton();
    private JButton signButton = new JButton();
    private JButton verifyButton = new JButton();
    private JButton encryptButton = new JButton();
    private JButton decryptButton = new JButton();

    private JPanel southPanel = new JPanel();
    private JPanel centerPanel = new JPanel();

    /**
     * Builds the menus and both tool bars, loads the language bundle, shows the format buttons and
     * makes the frame visible; instance is assigned only at the end, so getInstance returns null
     * while the constructor is still running.
     */
    public MainFrame() {

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Desktop Signer");
        setMinimumSize(new Dimension(950, 680));

        //Layout
        getContentPane().setLayout(new BorderLayout());

        fileMenu.setText("File");
        fileMenu.setMnemonic('F');
        exitItem.setText("Изход");
        exitItem.setBackground(Color.white);
        exitItem.setSelectedIcon(null);
        exitItem.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/16x16exit.jpg")));
        exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.ALT_MASK));
        exitItem.setMnemonic('Q');
        // Disposes only this frame; unlike the exit button further down, it does not call
        // System.exit.
        exitItem.addActionListener((ActionEvent event) -> {
            dispose();
        });

        fileMenu.add(exitItem);
        menuBar.add(fileMenu);

        settingsMenu.setText("Настройки");
        languageMenu.setText("Език");
        languageMenu.setBackground(Color.white);
        bulgarianItem.setText("Български");
        bulgarianItem.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/16X16BG.png")));
        // On selection, calls setProperty with SETTINGS, language and BG on global.ini under
        // DesktopSignerParams in the working directory, saves it and reloads the bundle. The tab
        // title switch below sits outside the if, so it also runs on the DESELECTED event; with
        // operation 0 no case matches.
        bulgarianItem.addItemListener((ItemEvent event) -> {
            if (event.getStateChange()==ItemEvent.SELECTED) {
                ConfigFile configFile = new ConfigFile(System.getProperty("user.dir")+File.separator+"DesktopSignerParams"+File.separator+"global.ini");
                configFile.setProperty("SETTINGS", "language", "BG", "the language to be used");
                configFile.save();
                loadLanguage();
            }
            // Relabels the tabs of the current action with the new bundle; the indexes follow the
            // order in which the action handlers add tabs, e.g. operation 1 has signOne at 0,
            // signDir at 1 and settings at 2.
            switch(operation) {
                case 1:
                    tabbedPane.setTitleAt(0, messages.getString("signOne"));
                    tabbedPane.setTitleAt(1, messages.getString("signDir"));
                    tabbedPane.setTitleAt(2, messages.getString("settings"));
                    break;
                case 2:
                    tabbedPane.setTitleAt(0, messages.getString("verify"));
                    tabbedPane.setTitleAt(1, messages.getString("settings"));
                    break;
                case 3:
                    tabbedPane.setTitleAt(0, messages.getString("encOne"));
                    tabbedPane.setTitleAt(1, messages.getString("encDir"));
                    break;
                case 4:
                    tabbedPane.setTitleAt(0, messages.getString("decOne"));
                    tabbedPane.setTitleAt(1, messages.getString("decDir"));
            }
        });
        languageMenu.add(bulgarianItem);
        englishItem.setText("Английски");
        englishItem.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/16x16UK.png")));
        // Same flow as the Bulgarian listener, but the value written for language is UK.
        englishItem.addItemListener((ItemEvent event) -> {
            if (event.getStateChange()==ItemEvent.SELECTED) {
                ConfigFile configFile = new ConfigFile(System.getProperty("user.dir")+File.separator+"DesktopSignerParams"+File.separator+"global.ini");
                configFile.setProperty("SETTINGS", "language", "UK", "the language to be used");
                configFile.save();
                loadLanguage();
            }
            switch(operation) {
                case 1:
                    tabbedPane.setTitleAt(0, messages.getString("signOne"));
                    tabbedPane.setTitleAt(1, messages.getString("signDir"));
                    tabbedPane.setTitleAt(2, messages.getString("settings"));
                    break;
                case 2:
                    tabbedPane.setTitleAt(0, messages.getString("verify"));
                    tabbedPane.setTitleAt(1, messages.getString("settings"));
                    break;
                case 3:
                    tabbedPane.setTitleAt(0, messages.getString("encOne"));
                    tabbedPane.setTitleAt(1, messages.getString("encDir"));
                    break;
                case 4:
                    tabbedPane.setTitleAt(0, messages.getString("decOne"));
                    tabbedPane.setTitleAt(1, messages.getString("decDir"));
                    break;
            }
        });
        languageMenu.add(englishItem);
        // ensureProxyProperties runs before the proxy window is fetched from
        // ProxySettingsFrame.getInstance, which is then just made visible.
        lanSettingsItem.addActionListener((ActionEvent e) -> {
            ConfigDefaults.ensureProxyProperties();
            ProxySettingsFrame settingsPanel = ProxySettingsFrame.getInstance();
            settingsPanel.setVisible(true);
        });
        settingsMenu.add(lanSettingsItem);
        settingsMenu.add(languageMenu);
        menuBar.add(settingsMenu);

        helpMenu.setText("Help");

        helpContentsItem.setText("Help Contents");
        // Opens the help file with the system handler when Desktop OPEN is supported, choosing
        // Help.chm for language BG and HelpEN.chm for any other, both relative to the working
        // directory; otherwise it falls back to openHelp.
        helpContentsItem.addActionListener((ActionEvent e) -> {
            if(Desktop.isDesktopSupported()){
                Desktop desktop = Desktop.getDesktop();
                if(desktop.isSupported(Desktop.Action.OPEN)){
                    try {
                        // The language is read at click time rather than cached, so the help file
                        // follows the current setting.
                        String langId=new LocaleProvider().getLocale().getLanguage();
                        if(langId.equalsIgnoreCase("BG")){
                            desktop.open(new File("Help.chm"));
                        }else{
                            desktop.open(new File("HelpEN.chm"));
                        }
                    } catch (IOException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }else{
                    openHelp();
                }
            }else{
                openHelp();
            }
        });

        helpMenu.add(helpContentsItem);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // *** Top ToolBar *** //
        topToolBar.setFloatable(false);
        topToolBar.setBackground(new Color(220, 255, 255));
        topToolBar.setMaximumSize(new Dimension(332, 150));
        topToolBar.setMinimumSize(new Dimension(322, 68));

        backButton.setBackground(new Color(220, 255, 255));
        backButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        backButton.setMargin(new Insets(0, 0, 0, 0));
        backButton.setMaximumSize(new Dimension(66, 66));
        backButton.setMinimumSize(new Dimension(64, 64));
        backButton.setPreferredSize(new Dimension(66, 66));
        backButton.setToolTipText("Back to main menu");
        backButton.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/64x64logout.png")));
        backButton.setName("Back");
        topToolBar.add(backButton);

        signButton.setBackground(new Color(220, 255, 255));
        signButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        signButton.setMargin(new Insets(0, 0, 0, 0));
        signButton.setMaximumSize(new Dimension(66, 66));
        signButton.setMinimumSize(new Dimension(64, 64));
        signButton.setPreferredSize(new Dimension(66, 66));
        signButton.setToolTipText("Подписване");
        signButton.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/64x64Sig.png")));
        signButton.setName("Sign");
        topToolBar.add(signButton);

        verifyButton.setBackground(new Color(220, 255, 255));
        verifyButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        verifyButton.setMargin(new Insets(0, 0, 0, 0));
        verifyButton.setMaximumSize(new Dimension(66, 66));
        verifyButton.setMinimumSize(new Dimension(64, 64));
        verifyButton.setPreferredSize(new Dimension(66, 66));
        verifyButton.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/64x64Valid.png")));
        verifyButton.setToolTipText("Валидиране");
        verifyButton.setName("Verify");

        topToolBar.add(verifyButton);

        encryptButton.setMargin(new Insets(0, 0, 0, 0));
        encryptButton.setMaximumSize(new Dimension(66, 66));
        encryptButton.setMinimumSize(new Dimension(64, 64));
        encryptButton.setPreferredSize(new Dimension(66, 66));
        encryptButton.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/64x64Enc.png")));
        encryptButton.setToolTipText("Криптиране");
        encryptButton.setBackground(new Color(220, 255, 255));
        encryptButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        encryptButton.setName("Encrypt");
        topToolBar.add(encryptButton);

        decryptButton.setMargin(new Insets(0, 0, 0, 0));
        decryptButton.setMaximumSize(new Dimension(66, 66));
        decryptButton.setMinimumSize(new Dimension(64, 64));
        decryptButton.setPreferredSize(new Dimension(66, 66));
        decryptButton.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/64x64Dec.png")));
        decryptButton.setToolTipText("Декриптиране");
        decryptButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        decryptButton.setBackground(new Color(220, 255, 255));
        decryptButton.setName("Decrypt");
        topToolBar.add(decryptButton);

        getContentPane().add(topToolBar, BorderLayout.NORTH);

        //South panel
        southPanel.setBorder(null);
        // A height of 20 reserves a strip for the progress bar that layoutForMode adds;
        // BorderLayout stretches the south component across the full width, so the zero width does
        // not matter.
        southPanel.setPreferredSize(new Dimension(0, 20));
        southPanel.setMinimumSize(new Dimension(0, 0));
        southPanel.setLayout(new BorderLayout());
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        //Center panel
        centerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        // FlowLayout with zero gaps keeps the tabbed pane at its preferred size, centred, instead
        // of stretching it to fill the area.
        getContentPane().add(centerPanel, BorderLayout.CENTER);
        this.pack();

        //Center the window
        setLocationRelativeTo(getOwner());

        //Set Group
        ButtonGroup group=new ButtonGroup();
        // Grouping makes the two language items mutually exclusive, so selecting one deselects the
        // other, which fires that item's listener with DESELECTED.
        group.add(this.bulgarianItem);
        group.add(this.englishItem);

        setTitle("Desktop Signer, 2.03");

        //Listenners
        backButton.addActionListener((ActionEvent event) -> {
            // Asks before leaving only when work panels are showing; choosing No keeps the current
            // tabs.
            if (centerPanel.getComponentCount()>0) {
                if (confirmDiscard() == JOptionPane.YES_OPTION) {
                    showModeButtons();
                }
            } else {
                showModeButtons();
            }
        });

        // Sign action: builds the three sign tabs (one file, directory, settings) for the current
        // mode, then places them, asking first if another tabbed pane is already showing.
        signButton.addActionListener((ActionEvent event) -> {
            operation=1;
            // A new tabbed pane with new panels is built on every click, so nothing from earlier
            // clicks is reused.
            tabbedPane=new JTabbedPane(JTabbedPane.TOP);
            switch(mode) {
                case 1:
                    tabbedPane.addTab(messages.getString("signOne"), new org.milerex.signing.PdfSignPanel());
                    tabbedPane.addTab(messages.getString("signDir"), new org.milerex.signing.SignerPanel());
                    tabbedPane.addTab(messages.getString("settings"), new org.milerex.signing.PdfSettingsPanel());
                    // centerPanel only ever receives the tabbed pane, after a removeAll or when
                    // empty, so any component there means an action is already open.
                    if (centerPanel.getComponentCount() > 0) {
                        if (confirmDiscard() == JOptionPane.YES_OPTION) {
                            centerPanel.removeAll();
                            centerPanel.add(tabbedPane);
                        }
                    } else {
                        centerPanel.add(tabbedPane);
                    }
                    refreshLayout();
                    break;
                case 2:
                    tabbedPane.addTab(messages.getString("signOne"), new org.milerex.pkcs7.SignPanel());
                    tabbedPane.addTab(messages.getString("signDir"), new org.milerex.pkcs7.SignerPanel());
                    tabbedPane.addTab(messages.getString("settings"), new org.milerex.pkcs7.SigningSettingsPanel());
                    if (centerPanel.getComponentCount() > 0) {
                        if (confirmDiscard() == JOptionPane.YES_OPTION) {
                            centerPanel.removeAll();
                            centerPanel.add(tabbedPane);
                        }
                    } else {
                        centerPanel.add(tabbedPane);
                    }
                    refreshLayout();
                    break;
                case 3:
                    tabbedPane.addTab(messages.getString("signOne"), new org.milerex.xades.SignerPanel());
                    tabbedPane.addTab(messages.getString("signDir"), new org.milerex.xades.XadesSignPanel());
                    tabbedPane.addTab(messages.getString("settings"), new org.milerex.xades.SettingsPanel());
                    if (centerPanel.getComponentCount() > 0) {
                        if (confirmDiscard() == JOptionPane.YES_OPTION) {
                            centerPanel.removeAll();
                            centerPanel.add(tabbedPane);

                        }
                    } else {
                        centerPanel.add(tabbedPane);
                    }
                    refreshLayout();
                    break;
                case 4:
                    tabbedPane.addTab(messages.getString("signOne"), new org.milerex.asic.AsicSignPanel());
                    tabbedPane.addTab(messages.getString("signDir"), new org.milerex.asic.SignPanel());
                    tabbedPane.addTab(messages.getString("settings"), new org.milerex.asic.SigningSettingsPanel());
                    if (centerPanel.getComponentCount() > 0) {
                        if (confirmDiscard() == JOptionPane.YES_OPTION) {
                            centerPanel.removeAll();
                            centerPanel.add(tabbedPane);
                        }
                    } else {
                        centerPanel.add(tabbedPane);
                    }
                    refreshLayout();
                    break;
            }

            // Registers the panels of the new pane only; the cast requires every tab panel to
            // implement Localizable, otherwise a ClassCastException is thrown from the handler.
            tabHelper.clear();
            for (Component component : tabbedPane.getComponents()) {
                tabHelper.register((Localizable)component);
            }
        });

        verifyButton.addActionListener((ActionEvent event) -> {
            showVerifyTabs();
        });

        // Encrypt action: only modes 1 and 2 have a case, which matches layoutForMode disabling
        // this button for the other modes.
        encryptButton.addActionListener((ActionEvent event) -> {
            operation=3;
            tabbedPane=new JTabbedPane(JTabbedPane.TOP);

            switch(mode) {
                case 1:
                    tabbedPane.addTab(messages.getString("encOne"), new org.milerex.app.EncryptFilePanel());
                    tabbedPane.addTab(messages.getString("encDir"), new org.milerex.app.EncryptDirectoryPanel());
                    if (centerPanel.getComponentCount() > 0) {
                        if (confirmDiscard() == JOptionPane.YES_OPTION) {
                            centerPanel.removeAll();
                            centerPanel.add(tabbedPane);
                        }
                    } else {
                        centerPanel.add(tabbedPane);
                    }
                    refreshLayout();
                    break;
                case 2:
                    tabbedPane.addTab(messages.getString("encOne"), new org.milerex.decrypt.EncryptFilePanel());
                    tabbedPane.addTab(messages.getString("encDir"), new EncryptDirectoryPanel());
                    if (centerPanel.getComponentCount() > 0) {
                        if (confirmDiscard() == JOptionPane.YES_OPTION) {
                            centerPanel.removeAll();
                            centerPanel.add(tabbedPane);
                        }
                    } else {
                        centerPanel.add(tabbedPane);
                    }
                    refreshLayout();
                    break;
            }

            tabHelper.clear();

            for (Component component : tabbedPane.getComponents()) {
                tabHelper.register((Localizable)component);
            }
        });

        // Decrypt action: mirrors encrypt with the decrypt panels; modes 3 and 4 add no tab, and
        // the button is disabled in those modes.
        decryptButton.addActionListener((ActionEvent event) -> {
            operation=4;
            tabbedPane=new JTabbedPane(JTabbedPane.TOP);
            switch(mode) {
                case 1:
                    tabbedPane.addTab(messages.getString("decOne"), new org.milerex.app.DecryptFilePanel());
                    tabbedPane.addTab(messages.getString("decDir"), new org.milerex.app.DecryptDirectoryPanel());
                    if (centerPanel.getComponentCount() > 0) {
                        if (confirmDiscard() == JOptionPane.YES_OPTION) {
                            centerPanel.removeAll();
                            centerPanel.add(tabbedPane);
                        }
                    } else {
                        centerPanel.add(tabbedPane);
                    }
                    refreshLayout();
                    break;
                case 2:
                    tabbedPane.addTab(messages.getString("decOne"), new org.milerex.decrypt.DecryptFilePanel());
                    tabbedPane.addTab(messages.getString("decDir"), new org.milerex.decrypt.DecryptDirectoryPanel());
                    if (centerPanel.getComponentCount() > 0) {
                        if (confirmDiscard() == JOptionPane.YES_OPTION) {
                            centerPanel.removeAll();
                            centerPanel.add(tabbedPane);
                        }
                    } else {
                        centerPanel.add(tabbedPane);
                    }
                    refreshLayout();
                    break;
            }

            tabHelper.clear();
            for (Component component : tabbedPane.getComponents()) {
                tabHelper.register((Localizable)component);
            }
        });

        //Load language
        loadLanguage();

        //Tool bars
        JButton pdfMode=new JButton();
        // The format buttons below read their tooltips from messages, so loadLanguage has to run
        // before this point.
        JButton pkcs7Mode=new JButton();
        JButton xadesMode=new JButton();
        JButton asicMode=new JButton();
        JButton exitButton= new JButton();

        // Each format button only sets mode and switches the frame to the navigation layout
        // through layoutForMode.
        pdfMode.addActionListener((ActionEvent actionEvent) -> {
            selectPdfMode();
        });

        pkcs7Mode.addActionListener((ActionEvent actionEvent) -> {
            selectPkcs7Mode();
        });
        xadesMode.addActionListener((ActionEvent actionEvent) -> {
            selectXadesMode();
        });

        asicMode.addActionListener((ActionEvent actionEvent) -> {
            selectAsicMode();
        });

        // Ends the JVM at once, without a confirmation.
        exitButton.addActionListener((ActionEvent actionEvent) -> {
            System.exit(0);
        });

        //Drop Target
        pdfMode.setDropTarget(new DropTarget(pdfMode, this));
        // The frame itself is the drop listener for every format button, so a file dropped on any
        // of them, even the exit button, goes to drop, which picks the mode from the file name and
        // not from the button.
        pkcs7Mode.setDropTarget(new DropTarget(pkcs7Mode, this));
        xadesMode.setDropTarget(new DropTarget(xadesMode, this));
        asicMode.setDropTarget(new DropTarget(asicMode, this));
        exitButton.setDropTarget(new DropTarget(exitButton, this));

        JToolBar toolBar=new JToolBar(JToolBar.HORIZONTAL);
        toolBar.setMargin(new Insets(0, 0, 0, 0));
        toolBar.setFloatable(true);
        toolBar.setBackground(new Color(255, 255, 255));

        pdfMode.setName("pdf");
        pdfMode.setBackground(new Color(255, 255, 255));
        pdfMode.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        pdfMode.setMargin(new Insets(0, 0, 0, 0));
        pdfMode.setBorder(BorderFactory.createMatteBorder(10, 10, 10, 10, Color.GRAY));
        pdfMode.setBorderPainted(false);
        pdfMode.setMaximumSize(new Dimension(130, 130));
        pdfMode.setMinimumSize(new Dimension(130, 130));
        pdfMode.setPreferredSize(new Dimension(130, 130));
        pdfMode.setToolTipText(messages.getString("pdfTooltip"));
        pdfMode.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/128x128PDF.png")));

        pkcs7Mode.setName("pkcs7");
        pkcs7Mode.setBackground(new Color(255, 255, 255));
        pkcs7Mode.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        pkcs7Mode.setMargin(new Insets(0, 0, 0, 0));
        pkcs7Mode.setBorder(BorderFactory.createMatteBorder(10, 10, 10, 10, Color.GRAY));
        pkcs7Mode.setBorderPainted(false);
        pkcs7Mode.setMaximumSize(new Dimension(130, 130));
        pkcs7Mode.setMinimumSize(new Dimension(130, 130));
        pkcs7Mode.setPreferredSize(new Dimension(130, 130));
        pkcs7Mode.setToolTipText(messages.getString("pkcs7Tooltip"));
        pkcs7Mode.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/128x128doc.png")));

        xadesMode.setName("xades");
        xadesMode.setBackground(new Color(255, 255, 255));
        xadesMode.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        xadesMode.setMargin(new Insets(0, 0, 0, 0));
        xadesMode.setBorder(BorderFactory.createMatteBorder(10, 10, 10, 10, Color.GRAY));
        xadesMode.setBorderPainted(false);
        xadesMode.setMaximumSize(new Dimension(130, 130));
        xadesMode.setMinimumSize(new Dimension(130, 130));
        xadesMode.setPreferredSize(new Dimension(130, 130));
        xadesMode.setToolTipText(messages.getString("xadesTooltip"));
        xadesMode.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/128x128XML.png")));

        asicMode.setName("asic");
        asicMode.setBackground(new Color(255, 255, 255));
        asicMode.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        asicMode.setMargin(new Insets(0, 0, 0, 0));
        asicMode.setBorderPainted(false);
        asicMode.setMaximumSize(new Dimension(130, 130));
        asicMode.setMinimumSize(new Dimension(130, 130));
        asicMode.setPreferredSize(new Dimension(130, 130));
        asicMode.setToolTipText(messages.getString("asicTooltip"));
        asicMode.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/128x128Asic.png")));

        exitButton.setName("exit");
        exitButton.setBackground(new Color(255, 255, 255));
        exitButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        exitButton.setMargin(new Insets(0, 0, 0, 0));
        exitButton.setBorderPainted(false);
        exitButton.setMaximumSize(new Dimension(130, 130));
        exitButton.setMinimumSize(new Dimension(130, 130));
        exitButton.setPreferredSize(new Dimension(130, 130));
        exitButton.setToolTipText(messages.getString("menu1_1"));
        exitButton.setIcon(new ImageIcon(this.getClass().getResource("/org/milerex/resource/128x128exit.png")));

        // Each button is added only if its name occurs anywhere in enabledOptions, because indexOf
        // matches a substring rather than a whole comma-separated entry.
        if(enabledOptions.indexOf("PDF")!=-1){
            toolBar.add(pdfMode);
        }
        if(enabledOptions.indexOf("PKCS7")!=-1){
            toolBar.add(pkcs7Mode);
        }
        if(enabledOptions.indexOf("XADES")!=-1){
            toolBar.add(xadesMode);
        }
        if(enabledOptions.indexOf("ASIC")!=-1){
            toolBar.add(asicMode);
        }
        if(enabledOptions.indexOf("EXIT")!=-1){
            toolBar.add(exitButton);
        }

        // The local format bar and topToolBar are kept in fields so showModeButtons and
        // layoutForMode can swap them in and out of the content pane.
        this.actionToolBar=toolBar;
        actionToolBar.setBorder(BorderFactory.createMatteBorder(10, 10, 10, 1, Color.LIGHT_GRAY));
        this.navigationBar=topToolBar;

        //Set the icon
        List<Image> icons = new ArrayList<>();
        // Three icon sizes are passed so the platform can choose the one that fits each place the
        // frame icon appears.
        ImageIcon icon16=new ImageIcon(this.getClass().getResource("/org/milerex/resource/ProgramIcon16x16.jpg"));
        ImageIcon icon32=new ImageIcon(this.getClass().getResource("/org/milerex/resource/ProgramIcon32x32.jpg"));
        ImageIcon icon64=new ImageIcon(this.getClass().getResource("/org/milerex/resource/ProgramIcon64x64.jpg"));
        icons.add(icon16.getImage());
        icons.add(icon32.getImage());
        icons.add(icon64.getImage());
        this.setIconImages(icons);

        //First screen
        showModeButtons();
        // Starts on the format choice screen; instance is set only after the layout is ready.
        refreshLayout();
        instance=this;

        //Show
        this.setVisible(true);
    }

    /**
     * Runs hh.exe with the absolute path of Help.chm in the working directory, whatever the
     * language; if the process cannot start, the IOException is only logged.
     */
    private static void openHelp(){
        Runtime runtime=Runtime.getRuntime();
        String[] commands={"hh.exe", new File("Help.chm").getAbsolutePath()};
        try {
            runtime.exec(commands);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Verify action, shared by the verify button and openFile: builds the verify and settings tabs
     * for the current mode. For modes 2 and 4 it also stores the verify panel in pkcs7Panel or
     * asicPanel for openFile.
     */
    private void showVerifyTabs() {
        operation=2;
        tabbedPane=new JTabbedPane(JTabbedPane.TOP);
        switch(mode) {
            case 1:
                tabbedPane.addTab(messages.getString("verify"), new org.milerex.signing.PdfVerifyPanel());
                tabbedPane.addTab(messages.getString("settings"), new org.milerex.signing.PdfValidationPanel());
                if (centerPanel.getComponentCount() > 0) {
                    if (confirmDiscard() == JOptionPane.YES_OPTION) {
                        centerPanel.removeAll();
                        centerPanel.add(tabbedPane);
                    }
                } else {
                    centerPanel.add(tabbedPane);
                }
                refreshLayout();
                break;
            case 2:
                // Assigned before the confirmation dialog, so openFile can read it right after
                // this method returns.
                pkcs7Panel=new SignatureVerifierPanel();
                tabbedPane.addTab(messages.getString("verify"), pkcs7Panel);
                tabbedPane.addTab(messages.getString("settings"), new org.milerex.pkcs7.ValidationSettingsPanel());
                if (centerPanel.getComponentCount() > 0) {
                    if (confirmDiscard() == JOptionPane.YES_OPTION) {
                        centerPanel.removeAll();
                        centerPanel.add(tabbedPane);
                    }
                } else {
                    centerPanel.add(tabbedPane);
                }
                refreshLayout();
                break;
            case 3:
                tabbedPane.addTab(messages.getString("verify"), new org.milerex.xades.VerifyPanel());
                tabbedPane.addTab(messages.getString("settings"), new org.milerex.xades.ValidationPanel());
                if (centerPanel.getComponentCount() > 0) {
                    if (confirmDiscard() == JOptionPane.YES_OPTION) {
                        centerPanel.removeAll();
                        centerPanel.add(tabbedPane);
                    }
                } else {
                    centerPanel.add(tabbedPane);
                }
                refreshLayout();
                break;
            case 4:
                asicPanel=new SignatureVerifyPanel();
                tabbedPane.addTab(messages.getString("verify"), asicPanel);
                tabbedPane.addTab(messages.getString("settings"), new org.milerex.asic.ValidationPanel());
                if (centerPanel.getComponentCount() > 0) {
                    if (confirmDiscard() == JOptionPane.YES_OPTION) {
                        centerPanel.removeAll();
                        centerPanel.add(tabbedPane);
                    }
                } else {
                    centerPanel.add(tabbedPane);
                }
                refreshLayout();
                break;
        }

        //Localize
        tabHelper.clear();

        // Same registration as the other actions, so a language change can relabel these panels.
        for (Component component : tabbedPane.getComponents()) {
            tabHelper.register((Localizable)component);
        }
    }

    /**
     * The select methods set mode and rebuild the layout but leave centerPanel as it is, so tabs
     * opened earlier stay until an action replaces them.
     */
    private void selectPdfMode() {
        mode=1;
        layoutForMode();
    }

    private void selectPkcs7Mode() {
        mode=2;
        layoutForMode();
    }

    private void selectXadesMode() {
        mode=3;
        layoutForMode();
    }

    private void selectAsicMode() {
        mode=4;
        layoutForMode();
    }

    /**
     * invalidate then validate recomputes the layout after components were added or removed, and
     * repaint redraws it; each screen change here ends with this call.
     */
    private void refreshLayout(){
        this.invalidate();
        this.validate();
        this.repaint();
    }

    /**
     * Returns the JOptionPane option; callers proceed only on YES_OPTION, so closing the dialog
     * counts as No.
     */
    private int confirmDiscard() {
        return JOptionPane.showConfirmDialog(this, closeWarning, messages.getString("title1"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Clears centerPanel and the content pane, then shows only the format bar, fixing the frame
     * size to the number of entries in enabledOptions.
     */
    private void showModeButtons() {
        centerPanel.removeAll();
        this.getContentPane().removeAll();
        this.add(actionToolBar, BorderLayout.NORTH);

        Dimension dimension=null;
        // Example: PDF,PKCS7,XADES,EXIT splits into 4 entries, giving 537 by 203. The count is of
        // listed entries, not of buttons actually added to the bar.
        if(enabledOptions.split(",").length==1){
            dimension=new Dimension(120, 182);
        }
        if(enabledOptions.split(",").length==2){
            dimension=new Dimension(270, 182);
        }
        if(enabledOptions.split(",").length==3){
            dimension=new Dimension(410, 203);
        }
        if(enabledOptions.split(",").length==4){
            dimension=new Dimension(537, 203);
        }
        if(enabledOptions.split(",").length==5){
            dimension=new Dimension(660, 182);
        }

        this.setMinimumSize(dimension);
        this.setPreferredSize(dimension);
        this.setMaximumSize(dimension);
        // Keeps the button row at the fixed size just set.
        this.setResizable(false);
        this.pack();
        refreshLayout();
    }

    /**
     * Switches to the work layout: navigation bar on top, centerPanel in the middle and the
     * progress strip below, at a fixed 860 by 650 that replaces the 950 by 680 minimum set in the
     * constructor.
     */
    private void layoutForMode() {
        this.getContentPane().removeAll();

        // Only the PDF and PKCS7 modes offer encryption, matching the cases in the encrypt and
        // decrypt handlers.
        if(mode==1 || mode==2){
            encryptButton.setEnabled(true);
            decryptButton.setEnabled(true);
        }else{
            encryptButton.setEnabled(false);
            decryptButton.setEnabled(false);
        }

        // NORTH is free again because removeAll above took the format bar out.
        this.add(navigationBar, BorderLayout.NORTH);
        Dimension dimension=new Dimension(860, 650);

        this.setMinimumSize(dimension);
        this.setPreferredSize(dimension);
        this.setMaximumSize(dimension);
        southPanel.add(progressBar, BorderLayout.CENTER);
        this.add(centerPanel, BorderLayout.CENTER);
        this.add(southPanel, BorderLayout.SOUTH);
        this.pack();
        refreshLayout();
    }

    /**
     * Reads MainFrame_ plus the language plus .properties from the languages folder of the working
     * directory as UTF-8. It then relabels menus, tooltips and the discard warning, and asks
     * tabHelper to relabel the registered panels.
     */
    private void loadLanguage() {
        LocaleProvider localeProvider = new LocaleProvider();

        BufferedReader isr=null;
        try {
            // Example: language bg gives user.dir/languages/MainFrame_bg.properties; the file name
            // keeps the case returned by the locale, while the checks below ignore case.
            String ts=System.getProperty("user.dir")+"/languages/MainFrame_"+localeProvider.getLocale().getLanguage()+".properties";
            // setSelected fires the item listener when the selection changes, which saves the
            // language and calls loadLanguage again; the nested call finds the item already
            // selected, so it goes no deeper. For a language other than BG or EN, no file is read
            // and messages keeps its earlier value.
            if(localeProvider.getLocale().getLanguage().equalsIgnoreCase("BG")){
                this.bulgarianItem.setSelected(true);
                isr=new BufferedReader(new InputStreamReader(new FileInputStream(ts), Charset.forName("UTF-8")));
                messages = new PropertyResourceBundle(isr);
            }
            if(localeProvider.getLocale().getLanguage().equalsIgnoreCase("EN")){
                this.englishItem.setSelected(true);
                isr=new BufferedReader(new InputStreamReader(new FileInputStream(ts), Charset.forName("UTF-8")));
                messages = new PropertyResourceBundle(isr);
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }finally{
            // Closing the BufferedReader also closes the reader and stream beneath it; an error on
            // close is logged without the stack trace.
            if(isr!=null){
                try {
                    isr.close();
                } catch (IOException ex1) {
                    logger.error(ex1.getMessage());
                }
            }
        }

        fileMenu.setText(messages.getString("menu1"));
        exitItem.setText(messages.getString("menu1_1"));
        settingsMenu.setText(messages.getString("menu2"));
        languageMenu.setText(messages.getString("menu2_1"));
        bulgarianItem.setText(messages.getString("menu2_1_1"));
        englishItem.setText(messages.getString("menu2_1_2"));

        helpMenu.setText(messages.getString("menu3"));
        helpContentsItem.setText(messages.getString("menu3_1"));

        this.backButton.setToolTipText(messages.getString("back2menu"));
        this.signButton.setToolTipText(messages.getString("signBtn"));
        this.verifyButton.setToolTipText(messages.getString("verifyBtn"));
        this.encryptButton.setToolTipText(messages.getString("encryptBtn"));
        this.decryptButton.setToolTipText(messages.getString("decryptBtn"));

        // confirmDiscard reads this field, so the warning follows the language too.
        this.closeWarning=messages.getString("mainframe_msg1");

        tabHelper.refresh();
    }

    /**
     * Returns the frame stored at the end of the constructor, or null until one has finished.
     */
    public static MainFrame getInstance(){
        return instance;
    }

    /**
     * The drag feedback callbacks stay empty; only drop does any work.
     */
    @Override
    public void dragEnter(DropTargetDragEvent dtde) {}

    @Override
    public void dragExit(DropTargetEvent dte) {}

    @Override
    public void dragOver(DropTargetDragEvent dtde) {}

    /**
     * Picks a mode from the first dropped file: .pdf gives PDF, .xml gives XAdES, and anything
     * else PKCS7, so ASiC is never chosen this way. Only the mode screen is shown; the file itself
     * is not loaded.
     */
    @Override
    public void drop(DropTargetDropEvent event) {
        // The drop is accepted with the user's chosen action before the transfer data is read, as
        // Java drag and drop expects.
        event.acceptDrop(event.getDropAction());
        List<File> files = null;
        try {
            Transferable transferable = event.getTransferable();
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
                // Data in javaFileListFlavor is a java.util.List of File, hence the raw cast.
                files = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
            }
            if(files!=null && !files.isEmpty()) {
                // Example: Report.PDF becomes report.pdf, which ends with .pdf, so PDF mode is
                // chosen; any further files in the drop are ignored.
                String file=files.get(0).getName().toLowerCase();
                if(file.endsWith(".pdf")){
                    selectPdfMode();
                }else if(file.endsWith(".xml")){
                    selectXadesMode();
                }else{
                    selectPkcs7Mode();
                }
            }
        } catch (UnsupportedFlavorException | IOException e) {
            logger.error(e.getMessage(), e);
        }
        // Completion is reported as successful even when reading failed or the list was empty.
        event.dropComplete(true);
    }

    /**
     * Opens a file straight into verification: picks the mode from the extension, builds the
     * verify tabs and hands the file to the verify panel. Extensions match case-sensitively, so
     * .P7S or any unlisted extension does nothing.
     */
    public final void openFile(String filePath){
        // Takes everything from the last dot, e.g. C:/in/doc.p7s gives .p7s; a path with no dot
        // makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        String type=filePath.substring(filePath.lastIndexOf('.'));
        switch(type){
            case ".p7s":
                this.selectPkcs7Mode();
                this.showVerifyTabs();
                // pkcs7Panel was just set by the mode 2 branch of showVerifyTabs; the order
                // select, show, load matters because showVerifyTabs switches on mode.
                this.pkcs7Panel.loadAndVerify(new File(filePath));
                break;
            case ".p7m":
                this.selectPkcs7Mode();
                this.showVerifyTabs();
                this.pkcs7Panel.loadAndVerify(new File(filePath));
                break;
            case ".asics":
                this.selectAsicMode();
                this.showVerifyTabs();
                // asicPanel is set in the mode 4 branch of showVerifyTabs, which selectAsicMode
                // made the active one.
                this.asicPanel.setFile(new File(filePath));
                break;
            case ".asice":
                this.selectAsicMode();
                this.showVerifyTabs();
                this.asicPanel.setFile(new File(filePath));
                break;
        }
    }

    /**
     * Only logs the change; the drop itself uses whatever action is current when drop is called.
     */
    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        logger.info("dropActionChanged");
    }
}
