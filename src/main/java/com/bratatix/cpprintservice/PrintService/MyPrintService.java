/*
 * Runs the print service: it creates a session for printer discovery and feeds queued print jobs
 * to a PrintJobManager, which prints them on a worker thread. Both job callbacks share the
 * manager; its pending list is touched only while its lock is held. The worker's running flag
 * decides whether a new thread is started. Cancelling removes a pending job, flags the job the
 * worker is printing, and always cancels the job with the spooler.
 */
package com.bratatix.cpprintservice.PrintService;

import app.LogHolder;

import android.os.Handler;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import app.printing.CaPrinterDiscoverySession;
import app.printing.PrintJobManager;

import app.print.Logger;

public class MyPrintService extends PrintService
{
	/**
	 * There is one manager per service instance; the first queued job connects it to the service
	 * and to a handler on the main looper.
	 */
	public final PrintJobManager jobManager = new PrintJobManager();

	@Override
	public PrinterDiscoverySession onCreatePrinterDiscoverySession()
	{
		Log.d("MyPrintService", "onCreatePrinterDiscoverySession()");
		return new CaPrinterDiscoverySession(this);
	}

	@Override
	public void onPrintJobQueued(PrintJob printJob)
	{
		Log.d("MyPrintService", "onPrintJobQueued()");

		PrintJobManager manager = this.jobManager;
		if (manager.printService == null)
		{
			manager.printService = this;
			manager.handler = new Handler(getMainLooper());
		}

		Logger logger = LogHolder.logger;
		boolean alreadyQueued = false;
		logger.log("MyPrintJobManager queuePrintJob");
		// A job that is still queued is marked started before it reaches the worker; a job already
		// started is not started again.
		if (printJob.isQueued() && !printJob.isStarted())
		{
			printJob.start();
		}

		// The duplicate check compares object identity, so the same PrintJob delivered twice is
		// added only once.
		manager.lock.lock();
		for (PrintJobManager.PendingPrintJob queuedJob : manager.pendingJobs)
		{
			if (queuedJob.printJob == printJob)
			{
				alreadyQueued = true;
				break;
			}
		}
		manager.lock.unlock();

		if (!alreadyQueued)
		{
			PrintJobManager.PendingPrintJob queuedJob = manager.new PendingPrintJob(printJob);
			manager.lock.lock();
			manager.pendingJobs.add(queuedJob);
			manager.lock.unlock();

			// Start the worker thread only if it is not already running
			PrintJobManager.PrintThreadRunnable worker = manager.printThread;
			// The running flag is set before the thread starts, so a later call that finds it set
			// does not launch another worker.
			if (!worker.running)
			{
				worker.running = true;
				new Thread(manager.printThread).start();
			}
		}
	}

	@Override
	public void onRequestCancelPrintJob(PrintJob printJob)
	{
		Log.d("MyPrintService", "onRequestCancelPrintJob()");

		PrintJobManager manager = this.jobManager;
		LogHolder.logger.log("MyPrintJobManager cancelPrintJob");

		manager.lock.lock();
		for (PrintJobManager.PendingPrintJob queuedJob : manager.pendingJobs)
		{
			// The spooler hands each call its own PrintJob, so jobs are matched by id here.
			if (queuedJob.printJob.equals(printJob))
			{
				// Breaking right after the removal ends the loop before the iterator moves over
				// the changed list.
				manager.pendingJobs.remove(queuedJob);
				break;
			}
		}
		manager.lock.unlock();

		// Flag the job the worker is currently printing as cancelled, if it is this job
		PrintJobManager.PrintThreadRunnable worker = manager.printThread;
		try
		{
			PrintJobManager.PendingPrintJob currentJob = worker.currentJob;
			if (currentJob != null && currentJob.printJob.equals(printJob))
			{
				currentJob.cancelFlag.canceled = true;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// The spooler is told to cancel whether or not the job was found pending or in progress.
		printJob.cancel();
	}
}
