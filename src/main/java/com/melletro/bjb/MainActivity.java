/*
 * Shows a screen where the user picks a meme template from a spinner and fills one text field per
 * caption, with each field's hint holding the default caption. On the button, a worker thread
 * posts the captions as JSON to a web API for the chosen template and reads back a path. It then
 * downloads the GIF from that path into the Local folder and previews it. The worker reports
 * progress and errors to the UI thread through DialogHandler, using message codes 0, 1 and 2. The
 * index Choose ties ALL, POS and the cases of refreshView together, so all three must keep the
 * same order and length.
 */
package com.melletro.bjb;

import adrt.ADRTLogCatReader;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends AppCompatActivity 
{	
	/**
	 * Each label is shown in the spinner and is also the base name of the saved file; entry i
	 * pairs with POS[i] and with case i in refreshView.
	 */
	public static final String[] ALL = {"为所欲为","王境泽","防身术","陈赫答题","今天星期五","面筋哥","天打五雷轰","我们还是朋友","白眼姐","金坷垃","土拨鼠","窃格瓦拉","偷电瓶","诸葛孔明","愤怒的老板","压力大爷","郑伊健","小男孩"};
	/**
	 * Each path segment goes into both the API URL and the Referer header via %s, so Choose 1
	 * posts to ".../api/wangjingze/make".
	 */
	public static final String[] POS = {"sorry","wangjingze","fangshen","dati","friday","mianjinge","diaosi","friends","baiyanjie","jinkela","marmot","dagong","diandongche","kongming","hyundai","daye","zhengyijian","xiaonanhai"};
	/**
	 * Output folder under external storage; GenerateTask creates it when first needed and the
	 * options menu empties it.
	 */
	public static final File Local = new File(Environment.getExternalStorageDirectory(),"表情包生成/");
	private Toolbar Title;
	private LinearLayout Root;
	private LinearLayout Current;
	private ScrollView Scroll;
	private Spinner Spin;
	/**
	 * Caption fields in on-screen order; the field at index i becomes JSON key "i" in the request
	 * body.
	 */
	private ArrayList<EditText> ED = new ArrayList<>();
	/**
	 * Created by make and set back to null by the handler when it is dismissed, which is why the
	 * handler checks it for null.
	 */
	private ProgressDialog Dialog;
	/**
	 * Spinner position read by the worker thread when it builds the URL and the file name.
	 */
	private int Choose;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		Choose = 0;
		Title = new Toolbar(this);
		Title.setTitle("表情包生成");
		Title.setBackgroundColor(0xFF2196F3);
		ViewCompat.setElevation(Title,5);
		Title.setTitleTextColor(0xFFFFFFFF);
		Title.setSubtitle("Made By Sample Dev");
		Root = new LinearLayout(this);
		Root.setOrientation(LinearLayout.VERTICAL);
		Root.addView(Title,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		Current = new LinearLayout(this);
		Current.setOrientation(LinearLayout.VERTICAL);
		Current.setGravity(Gravity.CENTER);
		setContentView(Root);
		setSupportActionBar(Title);
		Spin = new Spinner(this);
		//扩展设置Spinner风格
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,ALL);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spin.setAdapter(adapter);
		Spin.setSelection(0);
		Current.addView(Spin);
		Button But = new Button(this);
		But.setText("生成");
		But.setOnClickListener(new GenerateListener());
		Current.addView(But,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		Scroll = new ScrollView(this);
		Scroll.setFillViewport(true);
		// Current sits inside the scroll view so that templates with many fields, such as case 0
		// with twelve, can scroll.
		Scroll.addView(Current,new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,ScrollView.LayoutParams.MATCH_PARENT));
		Root.addView(Scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		// Builds the fields for position 0 before the listener is attached; a later selection
		// callback for position 0 only rebuilds the same fields.
		refreshView();
		Spin.setOnItemSelectedListener(new SpinnerListener());
	}
	
	@SuppressWarnings("all")
	private void refreshView()
	{
		// Only the tracked caption fields are removed, so the spinner stays at child 0 and the
		// button stays last.
		for(EditText Edit:ED)
		{
			Current.removeView(Edit);
		}
		ED.clear();
		// The number of arguments sets how many fields and JSON keys a template has; case 1 gives
		// four fields, keyed "0" to "3". With no default branch, a position above 17 would leave
		// no fields.
		switch(Choose)
		{
			case 0:
				addEdits("好啊","别说我是一等良民","就算你们真的想要诬告我","我有的是钱找律师帮我打官司","我想我根本不用坐牢","你别以为有钱了不起啊","sorry 有钱是真的能为所欲为的","不过我相信你不会明白这种感觉","不明白 不明白","B","A","工程师");
				break;
			case 1:
				addEdits("我王境泽就是饿死","死外边 从这跳下去","也不会吃你们一点东西","真香");
				break;
			case 2:
				addEdits("我将教你如何应对歹徒","集中注意","希望你有所收获");
				break;
			case 3:
				addEdits("平时你打电子游戏吗","偶尔","星际还是魔兽","连连看");
				break;
			case 4:
				addEdits("今天星期五了","我的天","明天不上班","熬夜到天亮","再睡上一整天","周五万岁");
				break;
			case 5:
				addEdits("你知道这五年我怎么过的吗","天天在家玩贪玩蓝月","好玩到....","窒息");
				break;
			case 6:
				addEdits("谁看你洗澡","谁就不得好死","天打五雷轰","众人","老爷爷");
				break;
			case 7:
				addEdits("表情锅","我们还是朋友吗","当然，怎么了","5加3等于多少","53啊","你确定吗","当然咯");
				break;
			case 8:
				addEdits("我想问下在座的摄影","你们拿着好几万机器","扛着几千块的灯","又是找角度 又是挑构图","结果图片出来后","还没有我用美拍拍的好看");
				break;
			case 9:
				addEdits("金坷垃好处都有啥","谁说对了就给他","肥料掺了金坷垃","不流失 不蒸发 零浪费","肥料掺了金坷垃","能吸收两米下的氮磷钾");
				break;
			case 10:
				addEdits("金坷垃好处都有啥","谁说对了就给他");
				break;
			case 11: 
				addEdits("没有钱啊 肯定要做的啊","不做的话没有钱用","那你不会去打工啊","有手有脚的","打工是不可能打工的","这辈子不可能打工的");
				break;
			case 12: 
				addEdits("戴帽子的首先进里边去","开始拿剪刀出来 拿那个手机","手机上有电筒 用手机照射","寻找那个比较新的电动车","六月六号 两名男子再次出现","民警立刻将两人抓获");
				break;
			case 13: 
				addEdits("没想到","竟说出如此粗鄙之语");
				break;
			case 14: 
				addEdits("BMW","Lexus","Lexus","BMW","BMW","Lexus","Hyundai!","Hyundai!","Hyundai!!","Hyundai!!!","Hyundai!!!!","Hyundai!!!!!");
				break;
			case 15: 
				addEdits("现在这法律啊，尽扯淡","孩子他不经常回来看我违什么法","30岁了不结婚那才是违法");
				break;
			case 16: 
				addEdits("昨天听到有人说我帅","吓得我立马去照镜子","嘿，你还别说","真有点帅");
				break;
			case 17: 
				addEdits("找到女朋友了吗","快了","真的吗");
				break;
		}
		
	}
	
	//倒序插入到Spinner之后，使输入框保持原顺序
	private void addEdits(String ...texts)
	{
		// Each new field is inserted at child index 1, right after the spinner, in reverse order.
		// For hints a and b, b goes in first and a then pushes it down, giving spinner, a, b,
		// button; ED.add(0) keeps ED in the same order.
		for(int index=texts.length - 1;index >= 0;--index)
		{
			AppCompatEditText New = new AppCompatEditText(this);
			New.setHint(texts[index]);
			ED.add(0,New);
			New.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			Current.addView(New,1);
		}
	}
	
	@SuppressWarnings("all")
	class SpinnerListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Choose must be updated first because refreshView switches on it.
			Choose = position;
			refreshView();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
		
	}
	
	private void print(CharSequence line)
	{
		Toast.makeText(this,line,Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Lets the worker thread hand a code and payload to DialogHandler instead of touching the
	 * dialog itself; the payload type must match the code.
	 */
	private void sendMsg(int act,Object things)
	{
		Message msg = new Message();
		msg.what = act;
		msg.obj = things;
		DialogHandler.sendMessage(msg);	
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread running this field initializer,
	 * which is the thread that builds the activity, so handleMessage runs on the UI thread.
	 */
	private Handler DialogHandler = new ProgressHandler();
	//0:更新进度文本 1:关闭进度框 2:关闭进度框并显示错误
	class ProgressHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// For code 0 the payload must be a CharSequence, because it is cast before use.
				case 0: 
					if(Dialog != null)
					Dialog.setMessage((CharSequence) msg.obj);
					break;
				// Clearing the field makes later code 0 messages no-ops once the dialog is gone.
				case 1: 
					if(Dialog != null && Dialog.isShowing())
					{
						Dialog.dismiss();
						Dialog = null;
					}
					break;
				case 2:
					if(Dialog != null && Dialog.isShowing()) 
					{
						Dialog.dismiss();
						Dialog = null;
					}
					// For code 2 the payload must be a Throwable; the full stack trace text is
					// both shown and offered for copying.
					String ERROR = Log.getStackTraceString((Throwable) msg.obj);
					new AlertDialog.Builder(MainActivity.this).setTitle("错误").setMessage(ERROR).setCancelable(true).setPositiveButton("确定",null).setNegativeButton("复制到剪贴板",new CopyListener(ERROR)).show();
					break;
			}
		}
		
		class CopyListener implements DialogInterface.OnClickListener
		{
			/**
			 * Fixed at construction, so the copied text is exactly the text shown in the error
			 * dialog.
			 */
			private final String text;

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
				print("剪贴成功！");
			}

			public CopyListener(String line)
			{
				text = line;
			}
		}
	}
	
	private void make()
	{
		// The dialog is not cancelable, so it stays up until the handler receives code 1 or 2 from
		// the worker.
		Dialog = new ProgressDialog(this);
		Dialog.setTitle("生成中");
		Dialog.setMessage("请稍等...");
		Dialog.setCancelable(false);
		Dialog.show();
		new Thread(new GenerateTask()).start();
	}
	
	class GenerateListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			make();
		}
	}
	
	/**
	 * Used by LegacyGenerateTask; shows a toast and then a dialog that plays the GIF at the given
	 * URI.
	 */
	class PreviewUriRunnable implements Runnable
	{
		private final Uri uri;
		
		public PreviewUriRunnable(Uri uri)
		{
			this.uri = uri;
		}
		
		@Override
		public void run()
		{
			print("生成成功！");
			GifImageView GIF = new GifImageView(MainActivity.this);
			GIF.setImageURI(uri);
			new AlertDialog.Builder(MainActivity.this).setTitle("预览").setView(GIF).setCancelable(true).setPositiveButton("确定",null).show();
		}
	}
	
	//旧版生成任务，按布局子控件读取输入（未被调用）
	class LegacyGenerateTask implements Runnable
	{
		/**
		 * Follows the same request and download flow as GenerateTask, but reads captions from
		 * Current's children by position and previews through PreviewUriRunnable.
		 */
		@Override
		public void run()
		{
			HttpURLConnection conn;
			InputStream Stream;
		 	int len;
			byte[] bytes = new byte[128];
			ByteArrayOutputStream OUT;
			String Name;
			try
			{
				sendMsg(0,"生成代码中...");
				JSONObject obj = new JSONObject();
				for(int i = 0;i < Current.getChildCount() - 1;++i)
				{	
					obj.put(String.valueOf(i),((EditText)Current.getChildAt(i)).getText().length() == 0 ? ((EditText)Current.getChildAt(i)).getHint().toString() : ((EditText)Current.getChildAt(i)).getText().toString());
				}
				String jsonCode = obj.toString();
				sendMsg(0,"制作中...");
				conn = (HttpURLConnection)new URL(String.format("https://meme-maker.example/api/%s/make",POS[Choose])).openConnection();
				conn.setRequestMethod("POST");
				conn.addRequestProperty("Host","meme-maker.example");
				conn.addRequestProperty("Origin","https://meme-maker.example");
				conn.addRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android 5.0.2) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0");
				conn.addRequestProperty("Content-Type","text/plain;charset=UTF-8");
				conn.addRequestProperty("Accept","*/*");
				conn.addRequestProperty("Referer",String.format("https://meme-maker.example/%s/",POS[Choose]));
				conn.addRequestProperty("Accept-Encoding","deflate");
				conn.addRequestProperty("Accept-Language","zh-CN,en-US;q=0.8");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setReadTimeout(8000);
				conn.setConnectTimeout(8000);
				conn.connect();
				conn.getOutputStream().write(jsonCode.getBytes());
				int code = conn.getResponseCode();
				if(code == HttpURLConnection.HTTP_OK)
				{
					Stream = conn.getInputStream();
					OUT = new ByteArrayOutputStream();
					while((len = Stream.read(bytes)) != -1)
					{
						OUT.write(bytes,0,len);
					}
					Stream.close();
					OUT.close();
					conn.disconnect();
					String RealPos = new String(OUT.toByteArray());
					OUT = null;
					jsonCode = null;
					Runtime.getRuntime().gc();
					sendMsg(0,"下载中...");
					if(!Local.exists()) Local.mkdirs();
					Name = ALL[Choose];
					File out = new File(Local,Name + ".gif");
					for(int reTry = 1;out.exists();++reTry)
					{
						out = new File(Local,Name + " (" + reTry + ").gif");
					}
					conn = (HttpURLConnection)new URL("https://meme-maker.example" + RealPos).openConnection();
					conn.setDoInput(true);
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(8000);
					conn.connect();
					Stream = conn.getInputStream();
					FileOutputStream GIF = new FileOutputStream(out);
					while((len = Stream.read(bytes)) != -1) GIF.write(bytes,0,len);
					Stream.close();
					conn.disconnect();
					GIF.close();
					sendMsg(1,null);
					runOnUiThread(new PreviewUriRunnable(Uri.fromFile(out)));
				}else if(code == HttpURLConnection.HTTP_UNAVAILABLE)
				{
					throw new RuntimeException("服务器忙，请稍后再试！");
				}else
				{
					throw new RuntimeException("未知状态码：" + code);
				}
			}
			catch(Throwable E)
			{
				sendMsg(2,E);
			}
		}
	}
	
	/**
	 * Used by GenerateTask; the toast shows the saved path before the preview dialog opens.
	 */
	class PreviewFileRunnable implements Runnable
	{
		private final File file;
		
		public PreviewFileRunnable(File file)
		{
			this.file = file;
		}
		
		@Override
		public void run()
		{
			print("已保存到" + file.getPath());
			GifImageView GIF = new GifImageView(MainActivity.this);
			GIF.setImageURI(Uri.fromFile(file));
			new AlertDialog.Builder(MainActivity.this).setTitle("预览").setView(GIF).setCancelable(true).setPositiveButton("确定",null).show();
		}
	}
	
	@SuppressWarnings("unused") 
	class GenerateTask implements Runnable
	{
		@Override
		public void run()
		{
			HttpURLConnection conn;
			InputStream Stream;
		 	int len;
			byte[] bytes = new byte[128];
			ByteArrayOutputStream OUT;
			String Name;
			try
			{
				sendMsg(0,"生成代码中...");
				JSONObject obj = new JSONObject();
				// An empty field falls back to its hint, so every key gets a value; leaving field
				// 3 of case 1 blank sends its hint as "3".
				for(int i = 0;i < ED.size();++i)
				{	
					obj.put(String.valueOf(i),ED.get(i).getText().length() == 0 ? ED.get(i).getHint().toString() : ED.get(i).getText().toString());
				}
				String jsonCode = obj.toString();
				sendMsg(0,"制作中...");
				// Choose is read here on the worker thread, so the template used is the one
				// selected when this line runs.
				conn = (HttpURLConnection)new URL(String.format("https://meme-maker.example/api/%s/make",POS[Choose])).openConnection();
				conn.setRequestMethod("POST");
				conn.addRequestProperty("Host","meme-maker.example");
				// Origin and Referer point at the site's own page for the chosen template.
				conn.addRequestProperty("Origin","https://meme-maker.example");
				conn.addRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android 5.0.2) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0");
				conn.addRequestProperty("Content-Type","text/plain;charset=UTF-8");
				conn.addRequestProperty("Accept","*/*");
				conn.addRequestProperty("Referer",String.format("https://meme-maker.example/%s/",POS[Choose]));
				conn.addRequestProperty("Accept-Encoding","deflate");
				conn.addRequestProperty("Accept-Language","zh-CN,en-US;q=0.8");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setReadTimeout(8000);
				conn.setConnectTimeout(8000);
				conn.connect();
				// String.getBytes uses the platform default charset, which is UTF-8 on Android and
				// so matches the charset in Content-Type.
				conn.getOutputStream().write(jsonCode.getBytes());
				// getResponseCode waits for the reply. Status 200 continues, while 503 and any
				// other code become exceptions that the catch block reports through code 2.
				int code = conn.getResponseCode();
				if(code == HttpURLConnection.HTTP_OK)
				{
					// The whole body is copied into memory in 128-byte chunks and then treated as
					// text.
					Stream = conn.getInputStream();
					OUT = new ByteArrayOutputStream();
					while((len = Stream.read(bytes)) != -1)
					{
						OUT.write(bytes,0,len);
					}
					Stream.close();
					OUT.close();
					conn.disconnect();
					// The body text is appended directly after the host in the download URL, so it
					// must be a path on that host.
					String RealPos = new String(OUT.toByteArray());
					OUT = null;
					jsonCode = null;
					Runtime.getRuntime().gc();
					sendMsg(0,"下载中...");
					// If the folder cannot be created, the FileOutputStream below throws and the
					// error dialog reports it.
					if(!Local.exists()) Local.mkdirs();
					Name = ALL[Choose];
					File out = new File(Local,Name + ".gif");
					// Never overwrites an existing file. For label Name it tries "Name.gif", then
					// "Name (1).gif", "Name (2).gif" and so on, taking the first name that is free.
					for(int reTry = 1;out.exists();++reTry)
					{
						out = new File(Local,Name + " (" + reTry + ").gif");
					}
					// A second connection GETs the generated GIF and streams it straight into the
					// chosen file.
					conn = (HttpURLConnection)new URL("https://meme-maker.example" + RealPos).openConnection();
					conn.setDoInput(true);
					conn.setRequestMethod("GET");
					conn.setReadTimeout(8000);
					conn.setConnectTimeout(8000);
					conn.connect();
					Stream = conn.getInputStream();
					FileOutputStream GIF = new FileOutputStream(out);
					while((len = Stream.read(bytes)) != -1) GIF.write(bytes,0,len);
					Stream.close();
					conn.disconnect();
					GIF.close();
					// Code 1 and the preview both go to the main thread's queue in this order, so
					// the progress dialog is dismissed before the preview appears.
					sendMsg(1,null);
					runOnUiThread(new PreviewFileRunnable(out));
				}else if(code == HttpURLConnection.HTTP_UNAVAILABLE)
				{
					throw new RuntimeException("服务器忙，请稍后再试！");
				}else
				{
					throw new RuntimeException("未知状态码：" + code);
				}
			}
			catch(Throwable E)
			{
				sendMsg(2,E);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item is recognised later only by its title, so this string and the check in
		// onOptionsItemSelected must stay identical.
		menu.add("清空本地缓存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getTitle().toString().equals("清空本地缓存"))
		{
			if(Local.exists())
			{
				// Only plain files are deleted and the delete results are ignored; subfolders stay
				// in place.
				File[] Files = Local.listFiles();
				for(int index=0;index < Files.length;++index)
				{
					if(Files[index].isFile())
					{
						Files[index].delete();
					}
				}
			}
			// The toast is shown even when the folder does not exist.
			print("清除成功！");
		}
		return super.onOptionsItemSelected(item);
	}
}
