/*
 * Wraps one crash report so that ReportHandlerManager can run its blocking upload through
 * AsyncTask.execute on a background thread.
 */
package net.daum.mf.report.impl;

class CrashReportSendTask implements Runnable{

	final ReportHandlerManager manager;
	final CrashReportInfo crashInfo;
	
	CrashReportSendTask(ReportHandlerManager manager, CrashReportInfo crashInfo) {
		super();
		this.manager = manager;
		this.crashInfo = crashInfo;
	}
	
	@Override
	public void run() {
		manager.sendCrashReportAsync(crashInfo);
	}	
}
