/*
 * Handles uncaught exceptions for the app. It prints the stack trace into an in-memory buffer;
 * then, for any thread whose id is not 1, it restarts MainActivity. For thread id 1, it calls the
 * application's exit, shows a toast and kills the process.
 */
package com.dalmelio.paipaikan.util;

import android.content.Intent;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class UEHandler implements Thread.UncaughtExceptionHandler {

	private GlobalApplication globalApp;
	
	public UEHandler(GlobalApplication app){
		this.globalApp = app;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(baos);
		ex.printStackTrace(printStream);
		long id = thread.getId();
		if(1 != id){
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
			// application Context rather than from an Activity.
			globalApp.startActivity(new Intent(globalApp,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}else{
			globalApp.exit();
			Toast.makeText(globalApp, "uncaught exception,exti application", Toast.LENGTH_LONG).show();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

}
