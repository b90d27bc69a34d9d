/*
 * Tests MainActivity's screen under Robolectric: the template spinner, the caption fields it
 * builds, cache clearing, and the error dialog with copy when no server answers. The static
 * helpers are shared with GenerateTest. find collects views depth-first, choose selects a spinner
 * position and runs pending main-looper work, and generate taps 生成 and waits until the dialog
 * shown on the tap has been replaced by another.
 */
package com.melletro.bjb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	/**
	 * Pre-order walk that includes root itself, so result indices follow layout order.
	 */
	static <T extends View> List<T> find(View root, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		if(type.isInstance(root)) found.add(type.cast(root));
		if(root instanceof ViewGroup)
		{
			for(int i = 0;i < ((ViewGroup) root).getChildCount();++i)
			{
				found.addAll(find(((ViewGroup) root).getChildAt(i),type));
			}
		}
		return found;
	}

	static void choose(MainActivity activity,int template)
	{
		find(activity.getWindow().getDecorView(),Spinner.class).get(0).setSelection(template);
		// Without idling, the posted selection callback would not have run yet and the fields
		// would not be rebuilt when the caller inspects them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps 生成 and idles the main looper until the progress dialog has given way to another. */
	static Dialog generate(MainActivity activity) throws InterruptedException
	{
		for(Button button : find(activity.getWindow().getDecorView(),Button.class))
		{
			if(button.getText().toString().equals("生成")) button.performClick();
		}
		// The dialog shown by the click is taken as the progress dialog. The work finishes on
		// another thread and posts back, so the loop idles and sleeps for at most 600 × 50 ms,
		// about 30 seconds.
		Dialog progress = ShadowDialog.getLatestDialog();
		for(int tries = 0;tries < 600;++tries)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(ShadowDialog.getLatestDialog() != progress)
			{
				// The replacement must come with the progress dialog dismissed, not shown on top
				// of it.
				assertFalse(progress.isShowing());
				return ShadowDialog.getLatestDialog();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog after 生成");
	}

	private List<String> hints()
	{
		List<String> hints = new ArrayList<>();
		for(EditText field : find(activity.getWindow().getDecorView(),EditText.class))
		{
			hints.add(field.getHint().toString());
		}
		return hints;
	}

	@Test
	public void launchShowsTemplateZeroFieldsAboveTheButton()
	{
		View root = activity.getWindow().getDecorView();
		assertEquals("表情包生成",find(root,Toolbar.class).get(0).getTitle());
		Spinner spin = find(root,Spinner.class).get(0);
		// 18 templates with positions 0 to 17; 小男孩 is the last.
		assertEquals(18,spin.getAdapter().getCount());
		assertEquals("小男孩",spin.getAdapter().getItem(17));
		assertEquals(12,hints().size());
		assertEquals("好啊",hints().get(0));
		assertEquals("工程师",hints().get(11));
		// For template 0, the spinner sits at position 0 of its layout, the 12 fields at 1 to 12,
		// and the button at 13.
		LinearLayout current = (LinearLayout) spin.getParent();
		assertEquals(spin,current.getChildAt(0));
		Button button = (Button) current.getChildAt(13);
		assertEquals("生成",button.getText().toString());
	}

	@Test
	public void choosingATemplateRebuildsItsFields()
	{
		choose(activity,13);
		assertEquals(List.of("没想到","竟说出如此粗鄙之语"),hints());
		choose(activity,17);
		// Selecting the same position again must still leave three fields, not six.
		choose(activity,17);
		assertEquals(List.of("找到女朋友了吗","快了","真的吗"),hints());
	}

	@Test
	public void clearingTheCacheDeletesFilesAndKeepsFolders() throws Exception
	{
		MainActivity.Local.mkdirs();
		File gif = new File(MainActivity.Local,"为所欲为.gif");
		assertTrue(gif.createNewFile());
		File folder = new File(MainActivity.Local,"keep");
		folder.mkdir();
		View item = null;
		for(View view : find(activity.getWindow().getDecorView(),View.class))
		{
			// The toolbar's menu item is found by its view class name; if no such view exists,
			// item stays null and the click throws.
			if(view.getClass().getSimpleName().equals("ActionMenuItemView")) item = view;
		}
		item.performClick();
		assertFalse(gif.exists());
		// Clearing removes files in Local but keeps subfolders.
		assertTrue(folder.isDirectory());
		assertEquals("清除成功！",ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServerShowsTheTraceAndItCopies() throws Exception
	{
		// No server runs for this class, so the connection fails and the dialog text begins with
		// the exception's class name.
		Dialog error = generate(activity);
		String text = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
		assertTrue(text,text.startsWith("java.net.ConnectException"));
		assertFalse(new File(MainActivity.Local,"为所欲为.gif").exists());
		((android.support.v7.app.AlertDialog) error).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The negative button copies the full dialog text to the clipboard.
		assertEquals(text,clipboard.getText().toString());
		assertEquals("剪贴成功！",ShadowToast.getTextOfLatestToast());
	}
}
