/*
 * Drives a three-step voucher safe recovery screen inside a Swing panel, talking to the server
 * through the plugin's XMPP connection. initPhase1 gets the publisher list (synchronously through
 * sendCreateSafe if none is set), lets the user pick one, and sends an asynchronous questions
 * request. Once the reply has been stored with setRecoveryQues, initPhase2 shows the five
 * questions, and its Submit action hashes the lowercased VS number and answers with SHA-512 and
 * sends a digest of that hash as a lookup index. After setRecoveryBlob stores the reply,
 * initPhase3 decrypts the blob with the stored hash, checks it against the entered VS number and
 * selected publisher, and shows the login data. The phases share m_PubSelect, m_AllPublishers,
 * m_RecoverySafe and m_RecoveryHash, so they must run in order.
 */
package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.OFSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VsState;

/**
 * Listens to its own text fields and publisher combo box, so that Enter or a selection moves focus
 * instead of acting directly.
 */
public final class RecoveryPane extends JPanel implements ActionListener {

    // GUI font constants
    private final Font M_PromptFont;

    // data
    private SafeClient m_Plugin;
    /**
     * Publisher names cut down to the part from '@' onward, in the same order as m_AllPublishers;
     * these are what the combo box shows.
     */
    private ArrayList<String> m_PubList;
    /**
     * Full publisher strings from the server reply. A short name from m_PubList is mapped back to
     * one of these with endsWith.
     */
    private List<String> m_AllPublishers;
    /**
     * Also built, but never shown, when there is only one publisher, because initPhase3 reads its
     * selected item to check the decrypted publisher.
     */
    private JComboBox m_PubSelect;
    /**
     * Base-64 text from the REP_recovery_blob reply; stays empty until setRecoveryBlob receives a
     * matching reply.
     */
    private String m_RecoveryBlob;
    /**
     * Stays null until setRecoveryQues accepts a REP_questions reply; initPhase2 refuses to build
     * without it.
     */
    private OFSMessage m_RecoveryQues;
    /**
     * Built by computeHash from the VS number and answers; initPhase3 uses it as the decryption
     * key, and sendLookupRecovery sends only its digest.
     */
    private String m_RecoveryHash;      // base-64-encoded SHA-512
    /**
     * Full lowercased VS number built in phase 2; initPhase3 requires an exact match with the
     * VS_number in the decrypted data.
     */
    private String m_RecoverySafe;

    // GUI data
    private String m_TitlebarText;
    /**
     * Holds only the part before '@'. The publisher suffix is shown beside it as a label and
     * appended on submit.
     */
    private JTextField m_VSnumUI;
    /**
     * The five answer fields share one AnswerDocumentListener and are read together by
     * updateSubmitButtonStatus and computeHash.
     */
    private JTextField m_Answer1UI;
    private JTextField m_Answer2UI;
    private JTextField m_Answer3UI;
    private JTextField m_Answer4UI;
    private JTextField m_Answer5UI;
    /**
     * A new button is made in each phase. The document listeners enable or disable whichever
     * instance is current.
     */
    private JButton m_SubmitButton;
    private Action m_Phase1Submit;
    private Action m_Phase2Submit;
    private JScrollPane m_ScrollPane;

    // supporting listeners and objects
    private AnswerDocumentListener m_AnswerListener;
    /**
     * Written only by SafeDocumentListener and reset to false when phase 2 is built, because the
     * new VS field starts empty.
     */
    private boolean m_HaveVSnumber;
    private SafeDocumentListener m_VSnumberListener;

    /**
     * The strings start empty rather than null, so the later isEmpty checks on the blob and hash
     * are valid before any reply arrives. A 1x1 grid lets the single scroll pane added by each
     * phase fill the panel.
     */
    public RecoveryPane(SafeClient plugin) {
        super();
        m_Plugin = plugin;
        m_RecoverySafe = "";
        m_RecoveryBlob = "";
        m_RecoveryHash = "";
        m_TitlebarText = "";
        M_PromptFont = new Font("SansSerif", Font.BOLD, 13);
        m_AnswerListener = new AnswerDocumentListener();
        m_VSnumberListener = new SafeDocumentListener();
        m_PubList =new ArrayList<String>();
        // Defaults to FlowLayout w/center alignment, no hgap/vgap
        this.setLayout(new GridLayout(1,1));
    }

    /**
     * Submit state depends only on whether each answer field is empty. An insert always leaves
     * text, so it always triggers a recheck; a removal matters only when it empties the field.
     */
    final class AnswerDocumentListener implements DocumentListener {

        public void insertUpdate(DocumentEvent de) {
            // Get the Document associated with the Event.
            Document doc = de.getDocument();
            int curLen = doc.getLength();
            if (curLen > 0) {
                updateSubmitButtonStatus();
            }
        }

        public void removeUpdate(DocumentEvent de) {
            // Get the Document associated with the Event.
            Document doc = de.getDocument();
            int curLen = doc.getLength();
            if (curLen == 0) {
                updateSubmitButtonStatus();
            }
        }

        /**
         * Plain JTextField documents do not report attribute changes, so this event is only
         * logged.
         */
        public void changedUpdate(DocumentEvent de) {
            Log.debug("Got unexpected changedUpdate event from JTextField");
        }
    }

    /**
     * Marks the VS number as present once the field holds at least 7 characters including a '-'.
     * For example, "ab-1234" (7 characters, hyphen) sets true, while "abc1234" or "a-12" sets
     * false.
     */
    final class SafeDocumentListener implements DocumentListener {

        public void insertUpdate(DocumentEvent de) {
            // Get the Document associated with the Event.
            Document doc = de.getDocument();
            int curLen = doc.getLength();
            String curTxt = "";
            try {
                curTxt = doc.getText(0, curLen);
            } catch (BadLocationException ble) {
                // If the text cannot be read, the previous m_HaveVSnumber and button state are
                // kept.
                return;
            }
            if ((curLen < 7) || (curTxt.indexOf('-') == -1)) {
                m_HaveVSnumber = false;
            }
            else {  // Have enough data for VS#
                m_HaveVSnumber = true;
            }
            updateSubmitButtonStatus();
        }

        /**
         * Deletions are rechecked the same way as inserts, because removing a character can drop
         * the length below 7 or remove the only hyphen.
         */
        public void removeUpdate(DocumentEvent de) {
            // Get the Document associated with the Event.
            Document doc = de.getDocument();
            int curLen = doc.getLength();
            String curTxt = "";
            try {
                curTxt = doc.getText(0, curLen);
            } catch (BadLocationException ble) {
                return;
            }
            if ((curLen < 7) || (curTxt.indexOf('-') == -1)) {
                m_HaveVSnumber = false;
            }
            else {  // Have enough data for VS#
                m_HaveVSnumber = true;
            }
            updateSubmitButtonStatus();
        }

        public void changedUpdate(DocumentEvent de) {
            Log.debug("Got unexpected changedUpdate event from JTextField");
        }
    }

    /**
     * Handles three cases. With no list it blocks in sendCreateSafe, which calls back here once
     * the list is filled. With one publisher it skips the selection screen. Otherwise it builds
     * the selection UI.
     */
    public void initPhase1() {
        if ((m_PubList == null) || m_PubList.isEmpty()) {
            // The wait cursor covers the blocking request; sendCreateSafe clears it whether or not
            // a reply comes.
            setCursor(Cursor.getPredefinedCursor(
                      Cursor.WAIT_CURSOR));
            sendCreateSafe();
            return;
        }
        if (m_PubList.size() == 1) { // No need for Phase 1
            // Stores the full publisher name, not the '@' short form, because later requests and
            // the phase 2 suffix label read it from the login secrets.
            m_Plugin.getLoginSecrets().setPublisher(m_AllPublishers.get(0));
            // Built only so initPhase3 can later read index 0 as the selected publisher; it is
            // never added to the panel.
            m_PubSelect = new JComboBox(m_PubList.toArray());
            m_PubSelect.setSelectedIndex(0);
            sendGetQuestions();
            return;
        }
        m_TitlebarText = "Voucher Safe Recovery (Step 1)";
        // Clears the old scroll pane's children before the panel itself is cleared and rebuilt, so
        // stale components from an earlier phase are dropped.
        if (m_ScrollPane != null) {   // Clear existing GUI
            m_ScrollPane.removeAll();
        }
        this.removeAll();

        // Setup publisher selection prompt
        JLabel pubPrompt = new JLabel(
            "Select the publisher where your voucher safe was created",
                             SwingConstants.CENTER);
        pubPrompt.setFont(M_PromptFont);
        m_PubSelect = new JComboBox(m_PubList.toArray());
        m_PubSelect.setToolTipText("Pick desired publisher from list");
        m_PubSelect.addActionListener(this);

        // Setup Abort/return button
        Action retAction = new AbstractAction("Abort") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The target tab is queued before makeTransition performs the switch back to the
                // first login tab.
                TabManager tm = m_Plugin.getTabManager();
                m_ScrollPane.removeAll();
                RecoveryPane.this.removeAll();
                tm.queueTransition(new Integer(TabManager.M_LOGIN1));
                tm.makeTransition();
            }
        };
        JButton retButton = new JButton(retAction);
        retButton.setToolTipText("<html>Click here to abort recovery<br/>and " +
                                 "return to login screen</html>");
        retButton.setFont(m_Plugin.M_ButtonFont);

        // Setup "Select Publisher" submission button
        m_Phase1Submit = new AbstractAction("Select") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                String pub = (String)m_PubSelect.getSelectedItem();
                if ((pub == null) || pub.isEmpty()) {
                    showError("missing voucher publisher", "none selected",
                              "please pick a voucher publisher");
                    return;
                }
                for (String vPub : m_AllPublishers) {
                    if (vPub.endsWith(pub)) {
                        m_Plugin.getLoginSecrets().setPublisher(vPub);
                        break;
                    }
                }
                // Sends the request and returns at once; the reply arrives later and phase 2 is
                // built from it.
                sendGetQuestions();
            }
        };
        m_SubmitButton = new JButton(m_Phase1Submit);
        m_SubmitButton.setToolTipText("<html>Select your publisher from<br/>" +
                                      "the list and click here</html>");
        m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
        m_SubmitButton.setDefaultCapable(true);     // Default if user hits enter

        // Every row uses REMAINDER, so each component sits alone on its own centered row, with
        // glue above and below keeping the group in the middle.
        setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
        JPanel selectPane = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        selectPane.setLayout(gbl);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.NONE;
        selectPane.add(Box.createVerticalGlue(), gbc);
        selectPane.add(Box.createVerticalStrut(10), gbc);
        selectPane.add(pubPrompt, gbc);
        selectPane.add(Box.createVerticalStrut(5), gbc);
        selectPane.add(m_PubSelect, gbc);
        selectPane.add(Box.createVerticalStrut(50), gbc);
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        // The fixed 490x30 size, together with the 160-pixel strut, keeps Abort and Select apart
        // at a stable width.
        buttonPane.setPreferredSize(new Dimension(490, 30));
        buttonPane.setBorder(null);
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(retButton);
        buttonPane.add(Box.createHorizontalStrut(160));
        buttonPane.add(m_SubmitButton);
        buttonPane.add(Box.createHorizontalGlue());
        selectPane.add(buttonPane, gbc);
        selectPane.add(Box.createVerticalStrut(100), gbc);
        selectPane.add(Box.createVerticalGlue(), gbc);

        // Redraw GUI
        m_ScrollPane = new JScrollPane(selectPane);
        m_ScrollPane.setBorder(null);
        this.add(m_ScrollPane);
        // The root pane is null while the panel is not yet in a window; in that case Enter is not
        // bound to Select.
        JRootPane jrp = this.getRootPane();
        if (jrp != null) {
            jrp.setDefaultButton(m_SubmitButton);
        }
    }

    /**
     * Clears the panel before validating, so an error return leaves it empty with only the error
     * shown. All five questions must be non-empty before any field is built.
     */
    public void initPhase2() {
        setCursor(null);
        removeAll();

        if (m_RecoveryQues == null) {
            Log.error("Null recovery questions reply, cannot init recovery");
            return;
        }
        String initErr = "cannot recover safe";
        if (m_RecoveryQues.getRecovery_ques_1().isEmpty()) {
            Log.error("First recovery question is missing!");
            showError(initErr, "first recovery question is missing");
            return;
        }
        if (m_RecoveryQues.getRecovery_ques_2().isEmpty()) {
            Log.error("Second recovery question is missing!");
            showError(initErr, "second recovery question is missing");
            return;
        }
        if (m_RecoveryQues.getRecovery_ques_3().isEmpty()) {
            Log.error("Third recovery question is missing!");
            showError(initErr, "third recovery question is missing");
            return;
        }
        if (m_RecoveryQues.getRecovery_ques_4().isEmpty()) {
            Log.error("Fourth recovery question is missing!");
            showError(initErr, "fourth recovery question is missing");
            return;
        }
        if (m_RecoveryQues.getRecovery_ques_5().isEmpty()) {
            Log.error("Fifth recovery question is missing!");
            showError(initErr, "fifth recovery question is missing");
            return;
        }
        m_TitlebarText = "Voucher Safe Recovery (Step 2)";
        if (m_ScrollPane != null) {   // Clear existing GUI
            m_ScrollPane.removeAll();
        }

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        JLabel vsPrompt = new JLabel(
            "Enter the voucher safe number to be recovered",
                             SwingConstants.CENTER);
        vsPrompt.setFont(M_PromptFont);
        JPanel vsGrp = new JPanel();
        vsGrp.setLayout(new BoxLayout(vsGrp, BoxLayout.X_AXIS));
        vsGrp.setBorder(null);
        m_VSnumUI = new JTextField(20);
        m_VSnumUI.setToolTipText(
            "<html>A VS number resembles an email<br/>" +
            "address, and is case-insensitive</html>");
        // Each edit in the VS field updates m_HaveVSnumber and the Submit state through the shared
        // listener.
        m_VSnumUI.getDocument().addDocumentListener(m_VSnumberListener);
        m_VSnumUI.addActionListener(this);
        vsGrp.add(m_VSnumUI);
        // The label shows the publisher from its '@' onward, so the user types only the part
        // before it.
        String pub = m_Plugin.getLoginSecrets().getPublisher();
        int atIdx = pub.indexOf('@');
        JLabel suffixLab = new JLabel(pub.substring(atIdx));
        suffixLab.setLabelFor(m_VSnumUI);
        suffixLab.setForeground(Color.LIGHT_GRAY.darker());
        vsGrp.add(suffixLab);

        JPanel recovGrp = new JPanel();
        recovGrp.setLayout(gbl);

        String recovDesc = "Please enter your answers to the following five" +
                " standard questions.\n\n" +
                "Your answers must match the answers you gave when" +
                " you created your voucher safe, including punctuation and" +
                " spaces.\n";
        JTextArea recovExpl = new JTextArea(recovDesc, 4, 40);
        recovExpl.setEditable(false);
        recovExpl.setLineWrap(true);
        recovExpl.setWrapStyleWord(true);
        recovExpl.setBackground(m_Plugin.m_LabelBackColor);
        recovExpl.setBorder(null);
        recovExpl.setFocusable(false);
        // The explanation spans the whole row and stretches horizontally, above the two-column
        // question grid.
        lastItemConstraints(gbc);
        recovGrp.add(recovExpl, gbc);
        recovGrp.add(Box.createVerticalStrut(20), gbc);

        JLabel q1Lab = new JLabel(m_RecoveryQues.getRecovery_ques_1() + ": ",
                                  SwingConstants.RIGHT);
        q1Lab.setFont(M_PromptFont);
        m_Answer1UI = new JTextField(15);
        String qTTtxt = "Enter your answer to this question";
        m_Answer1UI.setToolTipText("Enter your answer to this question");
        m_Answer1UI.getDocument().addDocumentListener(m_AnswerListener);
        m_Answer1UI.addActionListener(this);
        q1Lab.setLabelFor(m_Answer1UI);
        // RELATIVE puts the question label next-to-last in its row, and the answer field given
        // REMAINDER ends the row. The result is a label column and an answer column.
        firstItemConstraints(gbc);
        recovGrp.add(q1Lab, gbc);
        lastItemConstraints(gbc);
        recovGrp.add(m_Answer1UI, gbc);

        JLabel q2Lab = new JLabel(m_RecoveryQues.getRecovery_ques_2() + ": ",
                                  SwingConstants.RIGHT);
        q2Lab.setFont(M_PromptFont);
        m_Answer2UI = new JTextField(15);
        m_Answer2UI.setToolTipText("Enter your answer to this question");
        m_Answer2UI.getDocument().addDocumentListener(m_AnswerListener);
        m_Answer2UI.addActionListener(this);
        q2Lab.setLabelFor(m_Answer2UI);
        firstItemConstraints(gbc);
        recovGrp.add(q2Lab, gbc);
        lastItemConstraints(gbc);
        recovGrp.add(m_Answer2UI, gbc);

        JLabel q3Lab = new JLabel(m_RecoveryQues.getRecovery_ques_3() + ": ",
                                  SwingConstants.RIGHT);
        q3Lab.setFont(M_PromptFont);
        m_Answer3UI = new JTextField(15);
        m_Answer3UI.setToolTipText("Enter your answer to this question");
        m_Answer3UI.getDocument().addDocumentListener(m_AnswerListener);
        m_Answer3UI.addActionListener(this);
        q3Lab.setLabelFor(m_Answer3UI);
        firstItemConstraints(gbc);
        recovGrp.add(q3Lab, gbc);
        lastItemConstraints(gbc);
        recovGrp.add(m_Answer3UI, gbc);

        JLabel q4Lab = new JLabel(m_RecoveryQues.getRecovery_ques_4() + ": ",
                                  SwingConstants.RIGHT);
        q4Lab.setFont(M_PromptFont);
        m_Answer4UI = new JTextField(15);
        m_Answer4UI.setToolTipText("Enter your answer to this question");
        m_Answer4UI.getDocument().addDocumentListener(m_AnswerListener);
        m_Answer4UI.addActionListener(this);
        q4Lab.setLabelFor(m_Answer4UI);
        firstItemConstraints(gbc);
        recovGrp.add(q4Lab, gbc);
        lastItemConstraints(gbc);
        recovGrp.add(m_Answer4UI, gbc);

        JLabel q5Lab = new JLabel(m_RecoveryQues.getRecovery_ques_5() + ": ",
                                  SwingConstants.RIGHT);
        q5Lab.setFont(M_PromptFont);
        m_Answer5UI = new JTextField(15);
        m_Answer5UI.setToolTipText("Enter your answer to this question");
        m_Answer5UI.getDocument().addDocumentListener(m_AnswerListener);
        m_Answer5UI.addActionListener(this);
        q5Lab.setLabelFor(m_Answer5UI);
        firstItemConstraints(gbc);
        recovGrp.add(q5Lab, gbc);
        lastItemConstraints(gbc);
        recovGrp.add(m_Answer5UI, gbc);

        // Setup "Submit" button
        setPhase2Action();
        m_SubmitButton = new JButton(m_Phase2Submit);
        m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
        m_SubmitButton.setDefaultCapable(true);     // Default if user hits enter

        // Runs only after all five answer fields and the button exist, because
        // updateSubmitButtonStatus reads every one of them. The result is a disabled button with
        // the "neither" tooltip.
        m_HaveVSnumber = false;
        updateSubmitButtonStatus();

        // Setup Abort/return button
        Action retAction = new AbstractAction("Abort") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                TabManager tm = m_Plugin.getTabManager();
                m_ScrollPane.removeAll();
                RecoveryPane.this.removeAll();
                tm.queueTransition(new Integer(TabManager.M_LOGIN1));
                tm.makeTransition();
            }
        };
        JButton retButton = new JButton(retAction);
        retButton.setToolTipText("<html>Click here to abort recovery<br/>" +
                                 "and return to login screen</html>");
        retButton.setFont(m_Plugin.M_ButtonFont);
        // Keeping Abort out of focus traversal lets Tab go from the last answer straight to
        // Submit.
        retButton.setFocusable(false);

        // Assemble GUI components
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setPreferredSize(new Dimension(490, 30));
        buttonPane.setBorder(null);
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(retButton);
        buttonPane.add(Box.createHorizontalStrut(180));
        buttonPane.add(m_SubmitButton);
        buttonPane.add(Box.createHorizontalGlue());
        setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
        JPanel recovPane = new JPanel();
        recovPane.setLayout(gbl);
        recovPane.setBorder(null);
        // At this point gbc still holds REMAINDER with horizontal fill from the last
        // lastItemConstraints call, so each block below takes a full-width row.
        recovPane.add(Box.createVerticalGlue(), gbc);
        recovPane.add(vsPrompt, gbc);
        recovPane.add(Box.createVerticalStrut(5), gbc);
        recovPane.add(vsGrp, gbc);
        recovPane.add(Box.createVerticalStrut(20), gbc);
        recovPane.add(recovGrp, gbc);
        recovPane.add(Box.createVerticalStrut(10), gbc);
        recovPane.add(buttonPane, gbc);
        recovPane.add(Box.createVerticalGlue(), gbc);

        // Redraw GUI
        m_ScrollPane = new JScrollPane(recovPane);
        m_ScrollPane.setBorder(null);
        this.add(m_ScrollPane);
        JRootPane jrp = this.getRootPane();
        if (jrp != null) {
            jrp.setDefaultButton(m_SubmitButton);
        }
        // Puts the caret in the VS field first, because Submit stays disabled until it passes the
        // hyphen-and-length check.
        m_VSnumUI.requestFocusInWindow();
    }

    /**
     * Decrypts the blob with the hash computed in phase 2. It requires VS_number,
     * voucher_publisher, pin, long-phrase and passphrase, checks the first two against the user's
     * input, and only then swaps the UI to show the data.
     */
    public void initPhase3() {

        // Verify that we actually got the recovery info
        if ((m_RecoveryBlob == null) || m_RecoveryBlob.isEmpty()) {
            Log.error("No recovery data, cannot provide user confirmation");
            return;
        }

        String err = "could not process recovery details";
        // The blob and m_RecoveryHash go to EncodingUtils together. A null or empty result is
        // treated as a failed decrypt, for example when answers differ from those given at
        // creation.
        String recData = EncodingUtils.getStrFromBase64DESEnc(
                                        m_RecoveryBlob, m_RecoveryHash);
        if (!(recData != null && !recData.isEmpty())) {
            Log.error("Recovery blob decrypt failed");
            showError(err, "decrypt failed");
            return;
        }
        // The wrapper element gives the decrypted text one root, so buildElement can parse it even
        // when it holds several sibling elements.
        Element recElt = EncodingUtils.buildElement(
                                "<recovery_details>" + recData +
                                "</recovery_details>");
        if (recElt == null) {
            Log.error("Recovery data failed to parse");
            showError(err, "parse failed");
            return;
        }

        // Parse the recovery data
        String vsNum=null, pub=null, pin=null, lphrase=null, pphrase=null;
        // Each missing or mismatched field throws DocumentException, and the single catch below
        // shows its message, so the first failure stops the rest.
        try {
            Element vsElt = recElt.element("VS_number");
            if (vsElt == null) {
                throw new DocumentException("missing VS number");
            }
            vsNum = vsElt.getTextTrim();
            // The stored value is trimmed but not lowercased, while m_RecoverySafe is lowercased,
            // so only a lowercase stored VS number can match.
            if (!vsNum.equals(m_RecoverySafe)) {
                throw new DocumentException("VS# " + vsNum + " does not match!");
            }

            Element pubElt = recElt.element("voucher_publisher");
            if (pubElt == null) {
                throw new DocumentException("missing voucher publisher");
            }
            pub = pubElt.getTextTrim();
            // Maps the short combo selection back to its full publisher, as in phase 1. With no
            // endsWith match, the short form itself is compared and fails.
            String vp = (String)m_PubSelect.getSelectedItem();
            for (String vPub : m_AllPublishers) {
                if (vPub.endsWith(vp)) {
                    vp = vPub;
                    break;
                }
            }
            if (!pub.equals(vp)) {
                throw new DocumentException("VP " + pub + " does not match!");
            }

            Element pinElt = recElt.element("pin");
            if (pinElt == null) {
                throw new DocumentException("missing PIN");
            }
            // Unlike the other fields, the PIN is taken untrimmed, so any surrounding whitespace
            // in the stored value is shown as is.
            pin = pinElt.getText();

            Element lpElt = recElt.element("long-phrase");
            if (lpElt == null) {
                throw new DocumentException("missing long phrase");
            }
            lphrase = lpElt.getTextTrim();

            Element ppElt = recElt.element("passphrase");
            if (ppElt == null) {
                throw new DocumentException("missing passphrase");
            }
            pphrase = ppElt.getTextTrim();
        }
        catch (DocumentException de) {
            Log.error("recovery data parse error", de);
            showError(err, de.getMessage());
            return;
        }

        // The screen changes only after every check has passed. This is also the point where the
        // wait cursor set on Submit is cleared.
        m_TitlebarText = "Voucher Safe Recovery (Success)";
        if (m_ScrollPane != null) {   // Clear existing GUI
            m_ScrollPane.removeAll();
        }
        this.removeAll();
        setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
        setCursor(null);

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        JPanel confPane = new JPanel(gbl);
        confPane.setBorder(null);

        // Full-row constraints with horizontal fill apply to the header and login text area. From
        // the instructions line down, fill switches to NONE so the label and button keep their
        // natural size.
        lastItemConstraints(gbc);
        confPane.add(Box.createVerticalGlue(), gbc);
        confPane.add(Box.createVerticalStrut(25), gbc);
        JLabel header = new JLabel("Your voucher safe's login data",
                                   SwingConstants.CENTER);
        header.setFont(M_PromptFont);
        confPane.add(header, gbc);
        confPane.add(Box.createVerticalStrut(20), gbc);
        StringBuilder loginTxt = new StringBuilder(1024);
        JTextArea loginData = new JTextArea(7,40);
        loginData.setEditable(false);
        loginData.setLineWrap(true);
        loginData.setWrapStyleWord(true);
        loginData.setBackground(m_Plugin.m_LabelBackColor);
        // The tabs and spaces line up the four values in one column in the text area.
        loginTxt.append("Your voucher safe number is:  " + vsNum + "\n\n");
        loginTxt.append("Your PIN is:\t\t   " + pin + "\n\n");
        loginTxt.append("Your long-phrase is:\t   " + lphrase + "\n\n");
        loginTxt.append("Your passphrase is:\t   " + pphrase + "\n");
        loginData.setText(loginTxt.toString());
        confPane.add(loginData, gbc);
        confPane.add(Box.createVerticalStrut(50), gbc);
        JLabel instructs = new JLabel(
          "Please record this data securely, and keep it strictly private.",
                               SwingConstants.CENTER);
        instructs.setFont(M_PromptFont);

        // Create the submission button
        AbstractAction confirmed = new AbstractAction("Acknowledged") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Acknowledging goes back to the first login tab, where the shown credentials can
                // be used.
                TabManager tm = m_Plugin.getTabManager();
                m_ScrollPane.removeAll();
                RecoveryPane.this.removeAll();
                tm.queueTransition(new Integer(TabManager.M_LOGIN1));
                tm.makeTransition();
           }
        };
        m_SubmitButton = new JButton(confirmed);
        m_SubmitButton.setToolTipText("Click here to proceed to login screen");
        m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
        m_SubmitButton.setDefaultCapable(true);     // Default if user hits enter

        gbc.fill = GridBagConstraints.NONE;
        confPane.add(instructs, gbc);
        confPane.add(Box.createVerticalStrut(40), gbc);
        confPane.add(m_SubmitButton, gbc);
        confPane.add(Box.createVerticalStrut(10), gbc);
        confPane.add(Box.createVerticalGlue(), gbc);

        // Redraw GUI
        m_ScrollPane = new JScrollPane(confPane);
        m_ScrollPane.setBorder(null);
        this.add(m_ScrollPane);
        JRootPane jrp = this.getRootPane();
        if (jrp != null) {
            jrp.setDefaultButton(m_SubmitButton);
        }
    }

    /**
     * RELATIVE makes the next component next-to-last in its row, and NONE keeps it at its
     * preferred size. A null argument is ignored.
     */
    private void firstItemConstraints(GridBagConstraints gbc) {
        if (gbc == null) {
            return;
        }
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.NONE;
    }

    /**
     * REMAINDER ends the row with the next component, and HORIZONTAL stretches it to the row
     * width. A null argument is ignored.
     */
    private void lastItemConstraints(GridBagConstraints gbc) {
        if (gbc == null) {
            return;
        }
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
    }

    /**
     * Builds the phase 2 Submit action. It normalizes the VS number, rejects any empty answer,
     * computes the hash, then sends the lookup; the reply is handled asynchronously.
     */
    private void setPhase2Action() {
        m_Phase2Submit = new AbstractAction("Submit") {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                String vsStr = m_VSnumUI.getText();
                if (vsStr.isEmpty()) {
                    showError("missing voucher safe number",
                          "none entered", "please enter your VS number");
                    return;
                }
                int atIdx = vsStr.indexOf('@');
                if (atIdx != -1) {
                    vsStr = vsStr.substring(0, atIdx);
                }
                String pub = m_Plugin.getLoginSecrets().getPublisher();
                atIdx = pub.indexOf('@');
                vsStr = vsStr + pub.substring(atIdx);
                // The appended suffix supplies the '@', so this passes whenever either the typed
                // part or the suffix contains a '.'.
                if ((vsStr.indexOf('@') == -1) || (vsStr.indexOf('.') == -1)) {
                    showError("missing voucher safe number",
                              "voucher safe number entered was improper",
                              "please try again");
                    return;
                }
                // Lowercased because computeHash uses this value and initPhase3 compares it with
                // exact equality.
                m_RecoverySafe = vsStr.toLowerCase();

                String notEmp = "answer cannot be empty";
                String ans1 = m_Answer1UI.getText();
                if ((ans1 == null) || ans1.isEmpty()) {
                    showError("unsuitable answer to first recovery question",
                              notEmp, "please re-enter your answer");
                    return;
                }
                String ans2 = m_Answer2UI.getText();
                if ((ans2 == null) || ans2.isEmpty()) {
                    showError("unsuitable answer to second recovery question",
                              notEmp, "please re-enter your answer");
                    return;
                }
                String ans3 = m_Answer3UI.getText();
                if ((ans3 == null) || ans3.isEmpty()) {
                    showError("unsuitable answer to third recovery question",
                              notEmp, "please re-enter your answer");
                    return;
                }
                String ans4 = m_Answer4UI.getText();
                if ((ans4 == null) || ans4.isEmpty()) {
                    showError("unsuitable answer to fourth recovery question",
                              notEmp, "please re-enter your answer");
                    return;
                }
                String ans5 = m_Answer5UI.getText();
                if ((ans5 == null) || ans5.isEmpty()) {
                    showError("unsuitable answer to fifth recovery question",
                              notEmp, "please re-enter your answer");
                    return;
                }

                // Ready to compute the recovery hash and send the request
                computeHash();
                setCursor(Cursor.getPredefinedCursor(
                          Cursor.WAIT_CURSOR));
                sendLookupRecovery();
            }
        };
    }

    public boolean setPubList(List<String> publishers) {
        if ((publishers == null) || publishers.isEmpty()) {
            return false;
        }
        m_AllPublishers = publishers;
        m_PubList.clear();
        String vPub;
        int atIdx;
        for (String v : publishers) {
            vPub = v;
            atIdx = vPub.indexOf('@');
            if (atIdx != -1) {
                vPub = vPub.substring(atIdx);
            }
            m_PubList.add(vPub);
        }
        return true;
    }

    /**
     * Ignores null or replies with another opcode, so an earlier blob survives an unrelated
     * message.
     */
    public void setRecoveryBlob(OFSMessage safeData) {
        if (safeData == null) {
            return;
        }
        if (!safeData.getOpcode().equals("REP_recovery_blob")) {
            return;
        }
        m_RecoveryBlob = safeData.getRecovery_blob();
    }

    /**
     * Only a REP_questions reply replaces the stored questions; anything else is ignored.
     */
    public void setRecoveryQues(OFSMessage quesRep) {
        if (quesRep == null) {
            return;
        }
        if (!quesRep.getOpcode().equals("REP_questions")) {
            return;
        }
        m_RecoveryQues = quesRep;
    }

    /**
     * Unlike the other requests, this one blocks the calling thread. A collector filtered on the
     * packet ID waits up to the plugin timeout for the reply, and only its publisher list is used.
     */
    private void sendCreateSafe() {
        XMPPConnection conn = m_Plugin.getOFSConnection();
        VsState stData = m_Plugin.getVsState();
        OFSMessage creS = new OFSMessage();
        creS.setType(IQ.Type.GET);
        creS.setFrom(conn.getUser());
        creS.setTo(conn.getHost());
        creS.setPacketID("create_" + stData.getNextOFSid());
        creS.setOpcode("REQ_create_safe");

        // Setup packet filter & collector
        PacketIDFilter pFilter = new PacketIDFilter(creS.getPacketID());
        // The collector is created before sending, so a fast reply cannot arrive before anything
        // is listening for it.
        PacketCollector repColl = conn.createPacketCollector(pFilter);

        // Send create request
        conn.sendPacket(creS);
        stData.setLastActivity(creS);

        // Wait only long enough for a reply
        OFSMessage rep = (OFSMessage)repColl.nextResult(m_Plugin.getTimeout());
        // Cancelling unregisters the collector from the connection whether or not a reply came.
        repColl.cancel();
        setCursor(null);
        if (rep == null) {
            showError("cannot recover safe data",
                      "timeout asking for publisher list",
                      "please try again later");
            return;
        }
        stData.setLastActivity(rep);
        // initPhase1 is called again only when the list is non-empty, so that call takes the
        // selection or single-publisher path and does not loop back here.
        if (setPubList(rep.getVoucherPublishers())) {
            initPhase1();
        }
        else {
            showError("cannot recovery safe data",
                      "null publisher list");
            Log.error("null publisher list");
        }
    }

    /**
     * Sends the questions request for the stored full publisher and returns without waiting. The
     * packet ID is registered with the plugin's OFS listener, which receives the reply.
     */
    private void sendGetQuestions() {
        XMPPConnection conn = m_Plugin.getOFSConnection();
        VsState stData = m_Plugin.getVsState();
        OFSMessage getQues = new OFSMessage();
        getQues.setType(IQ.Type.GET);
        getQues.setFrom(conn.getUser());
        getQues.setTo(conn.getHost());
        getQues.setPacketID("ques_" + stData.getNextOFSid());
        getQues.setOpcode("REQ_recovery_ques");
        getQues.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());

        // Setup packet filter & listener
        PacketIDFilter pFilter = new PacketIDFilter(getQues.getPacketID());
        m_Plugin.getOFSListener().addFilter(getQues.getPacketID(), pFilter);

        // Send questions request
        conn.sendPacket(getQues);
        stData.setLastActivity(getQues);
    }

    /**
     * The server gets the SHA-512 of the decoded recovery hash, not the hash itself, so the key
     * initPhase3 uses to decrypt is never sent. Base-64 encoding without line breaks keeps the
     * index on one line.
     */
    private void sendLookupRecovery() {
        if (m_RecoveryHash.isEmpty()) {
            Log.error("Cannot lookup recovery blob without hash index!");
            return;
        }
        XMPPConnection conn = m_Plugin.getOFSConnection();
        VsState stData = m_Plugin.getVsState();
        OFSMessage lookupRec = new OFSMessage();
        lookupRec.setType(IQ.Type.GET);
        lookupRec.setFrom(conn.getUser());
        lookupRec.setTo(conn.getHost());
        lookupRec.setPacketID("recov_" + stData.getNextOFSid());
        lookupRec.setOpcode("REQ_lookup_recovery");
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("Cannot find SHA-512 hash algorithm", nsae);
            showError("can't construct SHA512 hash", nsae.getMessage());
            return;
        }
        byte[] recovIdx = md.digest(StringUtils.decodeBase64(m_RecoveryHash));
        lookupRec.setRecovery_index(StringUtils.encodeBase64(recovIdx, false));
        lookupRec.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());

        // Setup packet filter & listener
        PacketIDFilter pFilter = new PacketIDFilter(lookupRec.getPacketID());
        m_Plugin.getOFSListener().addFilter(lookupRec.getPacketID(), pFilter);

        // Send lookup request
        conn.sendPacket(lookupRec);
        stData.setLastActivity(lookupRec);
    }

    private void computeHash() {
        StringBuilder rh = new StringBuilder(1024);

        rh.append(m_RecoverySafe + ":");
        rh.append(m_Answer1UI.getText().toLowerCase() + ":");
        rh.append(m_Answer2UI.getText().toLowerCase() + ":");
        rh.append(m_Answer3UI.getText().toLowerCase() + ":");
        rh.append(m_Answer4UI.getText().toLowerCase() + ":");
        rh.append(m_Answer5UI.getText().toLowerCase());
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("Cannot find SHA-512 hash algorithm", nsae);
            showError("can't construct SHA512 hash", nsae.getMessage());
            return;
        }
        byte[] recovHash = md.digest(rh.toString().getBytes());
        m_RecoveryHash = StringUtils.encodeBase64(recovHash, false);
    }

    /**
     * Enables Submit only when the VS check has passed and all five answers are non-empty. Each of
     * the three disabled cases gets a tooltip naming what is still missing.
     */
    private void updateSubmitButtonStatus() {
        String a1 = m_Answer1UI.getText();
        String a2 = m_Answer2UI.getText();
        String a3 = m_Answer3UI.getText();
        String a4 = m_Answer4UI.getText();
        String a5 = m_Answer5UI.getText();
        boolean questionsAnswered = (!a1.isEmpty() && !a2.isEmpty() &&
                                     !a3.isEmpty() && !a4.isEmpty() &&
                                     !a5.isEmpty());
        if (m_HaveVSnumber) {       // A basic VS number is present
            if (questionsAnswered) {    // ... and all of the answers
                m_SubmitButton.setEnabled(true);
                m_SubmitButton.setToolTipText(
                    "<html>Click here to submit your VS#<br/>and answers for " +
                    "recovery</html>");
            }
            else {      // VS# but no answers
                m_SubmitButton.setEnabled(false);
                m_SubmitButton.setToolTipText("Enter all of your five answers");
            }
            return;
        }

        // Do not have enough VS# data

        if (questionsAnswered) {
            m_SubmitButton.setEnabled(false);
            m_SubmitButton.setToolTipText("Enter your voucher safe number");
        }
        else {      // have neither VS# or answers
            m_SubmitButton.setEnabled(false);
            m_SubmitButton.setToolTipText(
                "<html>Enter your voucher safe number<br/>" +
                "and answers to all questions</html>");
        }
    }

    /**
     * Enter in a text field, or a choice in the combo box, moves focus to the next component
     * instead of submitting, so the user can step through the form.
     */
    public void actionPerformed(ActionEvent ae) {

        Object src = ae.getSource();
        if (src instanceof JTextField) {
            JTextField input = (JTextField)src;
            input.transferFocus();
        }
        else if (src instanceof JComboBox) {
            JComboBox box = (JComboBox)src;
            box.transferFocus();
        }
    }

    /**
     * These three overloads pass one, two or three message parts to the tab manager's matching
     * showError.
     */
    private void showError(String errMsg) {
        m_Plugin.getTabManager().showError(errMsg);
    }

    private void showError(String errMsg, String cause) {
        m_Plugin.getTabManager().showError(errMsg, cause);
    }

    private void showError(String errMsg, String cause, String action) {
        m_Plugin.getTabManager().showError(errMsg, cause, action);
    }
}
