/*
 * Shows progress for a task and an optional sub-task in a pop-up dialog. The worker thread calls
 * beginTask, worked, beginSubTask, subWorked and the name setters, which store counters and names
 * in fields and post reusable Runnable updaters to the Swing event thread. Those updaters read the
 * state back through the public static accessors. The dialog appears at once for an indeterminate
 * task or a zero decision delay; otherwise worked shows it once enough time has passed and enough
 * is estimated to remain. setCanceled, finished and requestClose post a disposer only if the
 * dialog already exists.
 */
package org.milerex.progress;

import com.asprise.util.ui.progress.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Двоен ProgressDialog - с прогрес-бар за задачата и прогрес-бар за подзадачата.
 *
 * @see com.asprise.util.ui.progress.ProgressDialog
 */
public final class TaskProgressDialog extends ProgressDialog
{
	/**
	 * Ако е зададен topComponent, beginTask го поставя в панела.
	 */
	private final JPanel panel;
	/**
	 * Main task bar; indeterminate when beginTask gets a negative total.
	 */
	private final JProgressBar progressBar;
	/**
	 * Sub-task bar, only added to the panel by SubTaskStarter.
	 */
	private final JProgressBar subProgressBar;
	
	/**
	 * Removed from the panel by beginTask when the task is not cancellable.
	 */
	private final JButton cancelButton;
	
	/**
	 * A negative value means unknown size; worked then ignores all calls.
	 */
	private int totalWork;
	private int subTotalWork;
	/**
	 * Running sum of every amount passed to worked, used for the time estimate.
	 */
	private int worked;
	private int subWorked;
	
	private String taskName;
	
	private String subTaskName;
	private boolean canceled;
	private Component parentComponent;
	private String dialogTitle;
	private JLabel taskLabel;
	private JLabel subTaskLabel;
	private JLabel footerLabel;
	private JLabel timeLeftLabel;
	private long startTime;
	/**
	 * Stays null until createDialog runs, and closeDialog does nothing while it is null.
	 */
	private JDialog dialog;
	/**
	 * Public because SubTaskStarter reads it when it rebuilds the panel.
	 */
	public boolean cancellable;
	/**
	 * Set by showDialog so worked schedules the pop-up at most once.
	 */
	private boolean popupScheduled = false;
	
	/**
	 * Created once in the constructor and posted again on each update, so each holds only a
	 * reference to this dialog.
	 */
	private Runnable subTaskStarter;
	private Runnable subTaskNameUpdater;
	private Runnable taskNameUpdater;
	private Runnable progressUpdater;
	private Runnable subProgressUpdater;
	
	
	/**
	 * Constructor.
	 */
	public TaskProgressDialog()
	{
		// No parent component; the title defaults to "Progress".
		this(null);
	}

	/**
	 * Constructor.
	 */
	private TaskProgressDialog(Component parentComponent)
	{
		this(parentComponent, "Progress");
	}

	/**
	 * Constructor.
	 */
	public TaskProgressDialog(Component parentComponent, String dialogTitle)
	{
		// Inherited settings: after 500 ms of work, the dialog pops up only if more than 1000 ms
		// is estimated to remain.
		millisToDecideToPopup = 500L;
		millisToPopup = 1000L;
		displayPercentageInProgressBar = false;
		displayTimeLeft = true;
		showAnimation = false;
		modal = true;
		
		taskNameUpdater = new TaskNameUpdater(this);
		progressUpdater = new ProgressUpdater(this);
		subTaskStarter = new SubTaskStarter(this);
		subProgressUpdater = new SubProgressUpdater(this);
		subTaskNameUpdater = new SubTaskNameUpdater(this);
		
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		this.parentComponent = parentComponent;
		this.dialogTitle = dialogTitle;
		progressBar = new JProgressBar();
		subProgressBar = new JProgressBar();
		// A single space, not an empty string, gives the labels a text height before any name is
		// set.
		taskLabel = new JLabel(" ");
		timeLeftLabel = new JLabel(" ");
		subTaskLabel = new JLabel(" ");
		footerLabel = new JLabel("");
		footerLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
		footerLabel.setForeground(Color.blue);
		footerLabel.setHorizontalAlignment(JLabel.CENTER);
		footerLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		cancelButton = new JButton("Прекрати подписването");
		cancelButton.addActionListener(new CancelListener(this));
		// The starting column has no sub-task rows; SubTaskStarter inserts them when the first
		// sub-task begins.
		panel.add(
			taskLabel,
			new GridBagConstraints(
				0,
				1,
				1,
				1,
				0,
				0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 0, 10),
				0,
				0));
		panel.add(
			progressBar,
			new GridBagConstraints(
				0,
				GridBagConstraints.RELATIVE,
				1,
				1,
				1,
				0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 10, 10),
				40,
				0));
		panel.add(
			timeLeftLabel,
			new GridBagConstraints(
				0,
				GridBagConstraints.RELATIVE,
				1,
				1,
				0,
				0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(-10, 10, 10, 10),
				0,
				0));
		panel.add(
			cancelButton,
			new GridBagConstraints(
				0,
				GridBagConstraints.RELATIVE,
				1,
				1,
				0,
				0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 10, 10, 10),
				0,
				0));
		taskLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		timeLeftLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
	}

	/**
	 * Shows the Dialog
	 */
	private void showDialog()
	{
		// The flag is set on the calling thread before posting, so a worked call that comes before
		// the shower runs does not post a second one.
		popupScheduled = true;
		SwingUtilities.invokeLater(new DialogShower(this));
	}

	public final void beginTask(String name, int totalWork, boolean cancellable)
	{
		setTaskName(name);
		startTime = System.currentTimeMillis();
		this.totalWork = totalWork;
		this.cancellable = cancellable;
		if (totalWork < 0)
		{
			progressBar.setIndeterminate(true);
		}
		else
		{
			progressBar.setIndeterminate(false);
		}
		if (!cancellable)
		{
			panel.remove(cancelButton);
		}
		// The time-left label is dropped when there is no positive total to estimate from, or when
		// the estimate is turned off.
		if (totalWork <= 0 || !displayTimeLeft)
		{
			panel.remove(timeLeftLabel);
		}
		if (displayPercentageInProgressBar)
		{
			progressBar.setStringPainted(true);
			subProgressBar.setStringPainted(true);
		}
		if (topComponent != null)
		{
			panel.add(
				topComponent,
				new GridBagConstraints(
					0,
					0,
					1,
					1,
					1,
					1,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0),
					0,
					0));
		}
		// invokeLater runs in posting order, so this initializer runs before any DialogShower
		// posted below.
		SwingUtilities.invokeLater(new ProgressInitializer(this, totalWork));
		// An indeterminate task is shown at once because worked never estimates time for it.
		if (totalWork < 0 || millisToDecideToPopup == 0)
		{
			showDialog();
		}
	}

	private void closeDialog()
	{
		if (dialog != null)
		{
			SwingUtilities.invokeLater(new DialogDisposer(this));
		}
	}

	public final void worked(int amount)
	{
		// Indeterminate tasks keep no count and never trigger the pop-up from here.
		if (totalWork < 0)
		{
			return;
		}
		worked += amount;
		long timePassed = System.currentTimeMillis() - startTime;
		// Elapsed time per unit times the units left, e.g. 600 ms for 3 of 10 units gives 200 × 7
		// = 1400 ms; 600 > 500 and 1400 > 1000, so the dialog is shown. With worked still 0 the
		// ratio is infinite and the cast gives Long.MAX_VALUE.
		long estimatedTimeLeft =
			(long) (((System.currentTimeMillis() - startTime) / (double) worked)
				* (totalWork - worked));
		if (!popupScheduled
			&& timePassed > millisToDecideToPopup
			&& estimatedTimeLeft > millisToPopup)
		{
			showDialog();
		}
		SwingUtilities.invokeLater(progressUpdater);
	}

	public final void setTaskName(String name)
	{
		this.taskName = name;
		SwingUtilities.invokeLater(taskNameUpdater);
	}

	public final void setCanceled(boolean b)
	{
		// The dialog is closed whatever the value of b.
		canceled = b;
		closeDialog();
	}

	public final boolean isCanceled()
	{
		return canceled;
	}

	public final void finished()
	{
		closeDialog();
	}

	public final void beginSubTask(String name, int work)
	{
		subTaskName = name;
		subTotalWork = work;
		// The sub-task count restarts at 0, so subWorked totals count per sub-task.
		subWorked = 0;
		SwingUtilities.invokeLater(subTaskStarter);
	}

	public final void subWorked(int work)
	{
		subWorked += work;
		SwingUtilities.invokeLater(subProgressUpdater);
	}

	public final void setSubTaskName(String name)
	{
		subTaskName = name;
		SwingUtilities.invokeLater(subTaskNameUpdater);
	}

	public final void subFinished()
	{
		SwingUtilities.invokeLater(new SubProgressCompleter(this));
	}

	/**
	 * These static accessors let the package's Runnable helpers reach private state from the event
	 * thread.
	 */
	public static JLabel getTaskLabel(TaskProgressDialog tpd)
	{
		return tpd.taskLabel;
	}

	public static String getTaskName(TaskProgressDialog tpd)
	{
		return tpd.taskName;
	}

	public static JDialog getDialog(TaskProgressDialog tpd)
	{
		return tpd.dialog;
	}

	/**
	 * Requires tpd.dialog to be set. After packing, a dialog narrower than twice its height is
	 * widened to 2.3 times its height, e.g. 300×200 becomes 460×200.
	 */
	public static void resizeDialog(TaskProgressDialog tpd)
	{
		tpd.dialog.pack();
		Dimension size = tpd.dialog.getPreferredSize();
		if(size.width < size.height*2)
		{
			tpd.dialog.setSize((int)(2.3*size.height), size.height);
			tpd.dialog.validate();
		}
	}

	public static JProgressBar getProgressBar(TaskProgressDialog tpd)
	{
		return tpd.progressBar;
	}

	public static int getWorked(TaskProgressDialog tpd)
	{
		return tpd.worked;
	}

	public static int getTotalWork(TaskProgressDialog tpd)
	{
		return tpd.totalWork;
	}

	/**
	 * Lets helper classes close the dialog through the same null check as finished.
	 */
	public static void requestClose(TaskProgressDialog tpd)
	{
		tpd.closeDialog();
	}

	public static long getStartTime(TaskProgressDialog tpd)
	{
		return tpd.startTime;
	}

	public static JLabel getTimeLeftLabel(TaskProgressDialog tpd)
	{
		return tpd.timeLeftLabel;
	}

	public static JProgressBar getSubProgressBar(TaskProgressDialog tpd)
	{
		return tpd.subProgressBar;
	}

	public static JPanel getPanel(TaskProgressDialog tpd)
	{
		return tpd.panel;
	}

	public static JLabel getSubTaskLabel(TaskProgressDialog tpd)
	{
		return tpd.subTaskLabel;
	}

	public static JButton getCancelButton(TaskProgressDialog tpd)
	{
		return tpd.cancelButton;
	}

	public static int getSubTotalWork(TaskProgressDialog tpd)
	{
		return tpd.subTotalWork;
	}

	public static String getSubTaskName(TaskProgressDialog tpd)
	{
		return tpd.subTaskName;
	}

	public static int getSubWorked(TaskProgressDialog tpd)
	{
		return tpd.subWorked;
	}

	public static Component getParentComponent(TaskProgressDialog tpd)
	{
		return tpd.parentComponent;
	}

	public static void createDialog(TaskProgressDialog tpd)
	{
		// JOptionPane falls back to its shared root frame when the parent component is null.
		Frame parent = JOptionPane.getFrameForComponent(tpd.parentComponent);
		tpd.dialog = new JDialog(parent, tpd.dialogTitle, false);
		// The window's close box does nothing, so the dialog goes away only through the disposer
		// path.
		tpd.dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		tpd.dialog.getContentPane().setLayout(new BorderLayout());
		/*
		 * Добавяне на анимацията с копиращите се файлове
		 */
		if(tpd.showAnimation)
		{
			// The image is looked up relative to that library class's package.
			URL url =
				com.asprise.util.ui.progress.j.class.getResource("icon/filecopy.gif");
			ImageIcon icon = new ImageIcon(url);
			JLabel animationLabel = new JLabel(icon);
			tpd.dialog.getContentPane().add(animationLabel, BorderLayout.NORTH);
		}
		/*
		 * Добавяне и на панела с прогрес-барове и бутон
		 */
		tpd.dialog.getContentPane().add(tpd.panel, BorderLayout.CENTER);
		/*
		 * Добавяне на долния етикет в долната част на диалога
		 */
		tpd.dialog.getContentPane().add(tpd.footerLabel, BorderLayout.SOUTH);
	}

}
