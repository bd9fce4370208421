/*
 * Modal Swing dialog that asks for a PIN for one device session and reports whether it was
 * accepted. The static showDialog builds the dialog, blocks until it is hidden, then disposes it
 * and returns true only if a check succeeded. Enter, the OK button and Escape all route through
 * the password field's keymap to enterPin or cancelPin. enterPin hands the entered characters and
 * session handle to the PinChecker and keeps the dialog open with a status message on any failure,
 * so the user can retry.
 */
package ru.bravanor.cryptoservice.pkcs11.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.text.JTextComponent;

import ru.bravanor.cryptoservice.pkcs11.PinChecker;

public class PinInputDlg extends JDialog {
	private static final long serialVersionUID = 1L;
	
	private static int RESULT_CANCEL = 0;
	private static int RESULT_OK = 1;
	
	private JLabel invitation = new JLabel();
	
	private JPanel inputPanel = new JPanel();
	private JPanel pinPanel = new JPanel();
	private JPanel optionPanel = new JPanel();
	
	private JLabel pinLabel = new JLabel("Пин-код:");
	private JPasswordField pinField = new JPasswordField();
	private JCheckBox storePinBox = new JCheckBox("Запомнить пин-код");
	
	private JPanel bottomPanel = new JPanel(new BorderLayout());
	private JPanel buttonPanel = new JPanel();
	
	private JButton okButton = new JButton("ОК");
	private JButton cancelButton = new JButton("Отмена");
	
	private JLabel statusBar = new JLabel();
	
	/**
	 * Starts as cancel so closing the window, Escape, or leaving after failed attempts all make
	 * showDialog return false; only a CKR_OK check sets it to OK.
	 */
	private int result = RESULT_CANCEL;
	
	/**
	 * Session handle passed unchanged to every PinChecker call.
	 */
	private long hSession;
	
	private PinChecker pinChecker;
	
	private PinInputDlg(Frame owner, String title, String deviceName, long hSession, PinChecker pinChecker) {
		super(owner, title, true);
		this.hSession = hSession;
		this.pinChecker = pinChecker;
		
		initComponent(deviceName);
	}
	
	private void initComponent(String deviceName) {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JRootPane root = this.getRootPane();
		root.setLayout(new BorderLayout());
		invitation.setText(getInvitation(deviceName));
		invitation.setIcon(new ImageIcon(PinInputDlg.class.getResource("img/key_16.png")));
		root.add(invitation, BorderLayout.NORTH);
		inputPanel.setLayout(new BorderLayout());
		inputPanel.add(pinPanel, BorderLayout.NORTH);
		pinPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		pinPanel.add(pinLabel);
		pinPanel.add(pinField);
		pinField.setPreferredSize(new Dimension(150, 26));	
		// Space is not part of the PIN; it toggles the option checkbox instead
		pinField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == ' ') {
					e.setKeyChar('\b');
				}
			}
		});
		inputPanel.add(optionPanel, BorderLayout.SOUTH);
		optionPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		optionPanel.add(storePinBox);
		storePinBox.setFocusable(false);
		root.add(inputPanel, BorderLayout.CENTER);
		bottomPanel.add(buttonPanel, BorderLayout.NORTH);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
		buttonPanel.add(okButton);
		okButton.setPreferredSize(new Dimension(80, 26));
		okButton.setAction(new AbstractAction("ОК") {
			@Override
			public void actionPerformed(ActionEvent e) {
				enterPin();
			}
		});
		okButton.setFocusable(false);
		buttonPanel.add(cancelButton);
		cancelButton.setPreferredSize(new Dimension(80, 26));
		cancelButton.setAction(new AbstractAction("Отмена") {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelPin();
			}
		});
		cancelButton.setFocusable(false);
		bottomPanel.add(statusBar, BorderLayout.SOUTH);
		statusBar.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		statusBar.setPreferredSize(new Dimension(22, 22));
		statusBar.setForeground(Color.red);
		root.add(bottomPanel, BorderLayout.SOUTH);
		// Keys are bound on the password field's own keymap because it keeps focus: the checkbox and
		// both buttons are made non-focusable, so Enter and Escape always reach these actions.
		pinField.setKeymap(JTextComponent.addKeymap(null, pinField.getKeymap()));
		pinField.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), okButton.getAction());
		pinField.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelButton.getAction());
		pinField.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), new AbstractAction() {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				storePinBox.getModel().setSelected(!storePinBox.getModel().isSelected());
			}
		});
		pack();
		// Overrides the size computed by pack with a fixed one; the dialog is then centered on the
		// screen.
		setSize(new Dimension(355, 190));
		setResizable(false);
		setLocationRelativeTo(null);
	}
	
	private void cancelPin() {
		result = RESULT_CANCEL;
		setVisible(false);
	}
	
	private void enterPin() {
		// The checkbox state is handed to the checker before the check, so the store option
		// applies to this attempt.
		pinChecker.isStorePin(storePinBox.isSelected());
		long rv = pinChecker.check(hSession, pinField.getPassword());
		// The result is cast because Java cannot switch on a long.
		switch ((int) rv) {
		case 0: // CKR_OK
			result = RESULT_OK;
			setVisible(false);
			break;
		case 164: // CKR_PIN_LOCKED
			statusBar.setText("Устройство заблокировано. Обратитесь к администратору.");
			break;
		// Any other return code is treated as a wrong PIN. The final-attempt query is made first,
		// so if both queries would return true, only the last-attempt warning is shown.
		default:
			String message = "Неверный пин-код.";
			if (pinChecker.isFinalAttempt(hSession)) {
				message += " ПОСЛЕДНЯЯ ПОПЫТКА!";
			} else if (pinChecker.isLocked(hSession)) {
				message += " УСТРОЙСТВО ЗАБЛОКИРОВАНО.";
			}
			statusBar.setText(message);
			break;
		}
	}
	
	private String getInvitation(String deviceName) {
		return "<html><body><div>Введите пин-код для устройства</div><div>" + deviceName + "</div></body></html>";
	}
	
	/**
	 * setVisible blocks here because the dialog is modal. It returns once enterPin or cancelPin
	 * hides the dialog, or once the window is closed. result is still readable after dispose
	 * releases the native resources.
	 */
	public static boolean showDialog(Frame owner, String title, String deviceName, long hSession, PinChecker pinChecker) {
		PinInputDlg dlg = new PinInputDlg(owner, title, deviceName, hSession, pinChecker);
		dlg.setVisible(true);
		dlg.dispose();
		return dlg.result == RESULT_OK;
	}
}
