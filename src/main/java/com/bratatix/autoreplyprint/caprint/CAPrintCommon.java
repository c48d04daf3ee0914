/*
 * Static helpers that turn requests on a CAPrinterConnector into calls to the AutoReplyPrint
 * native library through JNA, using the connector's current printer handle. Most methods are thin
 * wrappers. printBitmap is the main path: it reads the printer's resolution, builds the whole
 * raster command stream in an in-memory port through getBitmapPrintCmd, may lower the print speed
 * to what the link can carry, writes the stream in one call and, if asked, waits for the printer's
 * own print result. The status and resolution queries return null when the native call reports
 * failure.
 */
package com.bratatix.autoreplyprint.caprint;

import android.graphics.Bitmap;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.NZPrivate;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

public class CAPrintCommon
{

	/**
	 * Values for cut_paper_after_print; any other value means no cut.
	 */
	public static final int CACutterNoCutPaper = 0;
	public static final int CACutterFullCutPaper = 1;
	public static final int CACutterHalfCutPaper = 2;
	/**
	 * Values for paper_type; serial paper and unknown values get no extra commands.
	 */
	public static final int CAPaperTypeSerialPaper = 1;
	public static final int CAPaperTypeGapPaper = 2;
	public static final int CAPaperTypeMarkPaper = 3;

	/**
	 * Joins the arrays in order into one. The total length is summed first so the result is sized
	 * exactly; an empty outer array gives an empty result.
	 */
	private static byte[] byteArraysToBytes(byte[][] data) {
		int length = 0;
		for (int i = 0; i < data.length; i++) {
			length += data[i].length;
		}
		byte[] result = new byte[length];

		int index = 0;
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				result[index] = data[i][j];
				index++;
			}
		}
		return result;
	}

	public static boolean CA_Proto_SetSystemNameAndSerialNumber(CAPrinterConnector connector, String system_name, String serial_number)
	{
		Pointer handle = connector.getCurrentPrinterHandle();
		return AutoReplyPrint.INSTANCE.CP_Proto_SetSystemNameAndSerialNumber(handle, system_name, serial_number);
	}

	public static boolean CA_Proto_SetPTPBasicParameters(CAPrinterConnector connector, int ptp_sdu, int ptp_waiting_ack_timeout_ms, int ptp_max_retransmit, int ptp_receive_buffer_size, int ptp_keepalive_timer_ms, int ptp_send_buffer_size, int ptp_send_off_ms, int ptp_receive_waiting_ack_timeout_ms, int ptp_receive_max_retransmit)
	{
		Pointer handle = connector.getCurrentPrinterHandle();
		return AutoReplyPrint.INSTANCE.CP_Proto_SetPTPBasicParameters(handle, ptp_sdu, ptp_waiting_ack_timeout_ms, ptp_max_retransmit, ptp_receive_buffer_size, ptp_keepalive_timer_ms, ptp_send_buffer_size, ptp_send_off_ms, ptp_receive_waiting_ack_timeout_ms, ptp_receive_max_retransmit);
	}

	public static boolean CA_Proto_SetBluetoothNameAndPassword(CAPrinterConnector connector, String bluetooth_name, String bluetooth_password)
	{
		Pointer handle = connector.getCurrentPrinterHandle();
		return AutoReplyPrint.INSTANCE.CP_Proto_SetBluetoothNameAndPassword(handle, bluetooth_name, bluetooth_password);
	}
	
	public static boolean CA_Settings_Hardware_SetPrintSpeed(CAPrinterConnector connector, int print_speed)
	{
		Pointer handle = connector.getCurrentPrinterHandle();
		return AutoReplyPrint.INSTANCE.CP_Settings_Hardware_SetPrintSpeed(handle, print_speed);
	}
	
	public static String queryPrinterSerialNumber(CAPrinterConnector connector)
	{
		Pointer handle = connector.getCurrentPrinterHandle();
		return AutoReplyPrint.CP_Proto_QuerySerialNumber_Helper.QuerySerialNumber(handle, 3000);
	}

	public static int queryPrinterBatteryLevel(CAPrinterConnector connector)
	{
		Pointer handle = connector.getCurrentPrinterHandle();
		return AutoReplyPrint.INSTANCE.CP_Proto_QueryBatteryLevel(handle, 3000);
	}

	public static CAPrinterStatus getPrinterStatus(CAPrinterConnector connector)
	{
		// Only the error code and the received-command count reach the result; the sent count is
		// read but dropped.
		LongByReference error_code = new LongByReference();
		LongByReference received_cmds = new LongByReference();
		LongByReference sended_cmds = new LongByReference();
		Pointer handle = connector.getCurrentPrinterHandle();
		CAPrinterStatus result = null;
		if(AutoReplyPrint.INSTANCE.CP_Printer_GetPrinterStatusInfo(handle, error_code, received_cmds, sended_cmds))
		{
			result = new CAPrinterStatus(error_code.getValue(), received_cmds.getValue());
		}
		return result;
	}

	public static CAPrinterResolution getPrinterResolution(CAPrinterConnector connector)
	{
		Pointer handle = connector.getCurrentPrinterHandle();
		IntByReference dots_per_millimeter_x = new IntByReference();
		IntByReference printer_effective_width_mm = new IntByReference();
		IntByReference printer_continuous_paper_length_mm = new IntByReference();
		boolean ok = AutoReplyPrint.INSTANCE.CP_Printer_GetPrinterResolutionInfo(handle,dots_per_millimeter_x, printer_effective_width_mm, printer_continuous_paper_length_mm);
		CAPrinterResolution result = null;
		if(ok)
		{
			result = new CAPrinterResolution(dots_per_millimeter_x.getValue(), printer_effective_width_mm.getValue(), printer_continuous_paper_length_mm.getValue());
		}
		return result;
	}

	/**
	 * Builds the commands in a 1 MiB memory port instead of on the printer, so the whole job
	 * exists as bytes before anything is sent. Returns null if that port cannot be opened. The
	 * order is density, drawer kick, print area, alignment, raster image, paper-type handling,
	 * feed, then cut.
	 */
	private static byte[] getBitmapPrintCmd(CAPrinterConnector connector, Bitmap bitmap, int binarization_method, int compression_method, int paper_type, int alignment, int print_density, boolean kick_out_drawer_before_print, double feed_paper_after_print_in_mm, int cut_paper_after_print)
	{
		Pointer print_buffer_handle = NZPrivate.INSTANCE.CP_Port_OpenMemoryBuffer(1024*1024);
		byte[] print_cmd = null;
		if(AutoReplyPrint.INSTANCE.CP_Port_IsOpened(print_buffer_handle))
		{
			CAPrinterResolution printer_resolution = getPrinterResolution(connector);
			// A density outside 0..15, such as -1, sends no density command and leaves the
			// printer's own setting.
			if(print_density>=0 && print_density<=15)
			{
				AutoReplyPrint.INSTANCE.CP_Pos_SetPrintDensity(print_buffer_handle, print_density);
			}
			if(kick_out_drawer_before_print)
			{
				// Sends the kick command for drawer 0 and then drawer 1.
				AutoReplyPrint.INSTANCE.CP_Pos_KickOutDrawer(print_buffer_handle, 0, 100, 100);
				AutoReplyPrint.INSTANCE.CP_Pos_KickOutDrawer(print_buffer_handle, 1, 100, 100);
			}

			// Sets the print area to the full printable width in dots, for example 8 dots/mm × 48
			// mm = 384 dots; this is skipped when the resolution is unknown.
			if(printer_resolution!=null)
			{
				AutoReplyPrint.INSTANCE.CP_Pos_SetPrintAreaLeftMargin(print_buffer_handle, 0);
				int max_print_width = printer_resolution.getWidthMM();
				AutoReplyPrint.INSTANCE.CP_Pos_SetPrintAreaWidth(print_buffer_handle, printer_resolution.getDotsPerMM()*max_print_width);
			}
			AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(print_buffer_handle, alignment);

			if(paper_type == CAPaperTypeGapPaper)
			{
				byte[] pre_cmds = new byte[] { };
				AutoReplyPrint.INSTANCE.CP_Port_Write(print_buffer_handle, pre_cmds, 3, 10*1000);
			}

			AutoReplyPrint.CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(
					print_buffer_handle,
					bitmap.getWidth(),
					bitmap.getHeight(),
					bitmap,
					binarization_method,
					compression_method
			);

			if(paper_type == CAPaperTypeGapPaper)
			{
				byte[] post_cmds = new byte[] { };
				AutoReplyPrint.INSTANCE.CP_Port_Write(print_buffer_handle, post_cmds, 3, 10*1000);
			}
			else if(paper_type == CAPaperTypeMarkPaper)
			{
				AutoReplyPrint.INSTANCE.CP_BlackMark_FindNextBlackMark(print_buffer_handle);
			}

			if(feed_paper_after_print_in_mm>0)
			{
				// The feed is converted to dots, falling back to 8 dots/mm when the resolution is
				// unknown: 10 mm at 8 dots/mm gives 80 dots.
				int n_line_dot = printer_resolution != null ? printer_resolution.getDotsPerMM() : 8;
				int feed_dots = (int)Math.round(feed_paper_after_print_in_mm*n_line_dot);
				AutoReplyPrint.INSTANCE.CP_Pos_FeedDot(print_buffer_handle, feed_dots);
			}

			if(cut_paper_after_print == CACutterFullCutPaper)
			{
				AutoReplyPrint.INSTANCE.CP_Pos_FullCutPaper(print_buffer_handle);
			}
			else if(cut_paper_after_print == CACutterHalfCutPaper)
			{
				AutoReplyPrint.INSTANCE.CP_Pos_HalfCutPaper(print_buffer_handle);
			}

			// The data is read out before the memory port is closed.
			print_cmd = NZPrivate.CP_Port_GetMemoryBufferData_Helper.GetMemoryBufferData(print_buffer_handle);
			AutoReplyPrint.INSTANCE.CP_Port_Close(print_buffer_handle);
		}
		return print_cmd;
	}

	/**
	 * Returns the count the native write reports; comparing it with data.length shows whether
	 * everything went out.
	 */
	public static int writeBuffer(CAPrinterConnector connector, byte[] data)
	{
		Pointer handle = connector.getCurrentPrinterHandle();
		return AutoReplyPrint.INSTANCE.CP_Port_Write(handle, data, data.length, 10 * 1000);
	}

	private static int getSppMaxSpeedInBytesPerSecond()
	{
		// Fixed link rate of 20 × 1024 = 20480 bytes per second.
		return 20*1024;
	}

	public static boolean printBitmap(CAPrinterConnector connector, Bitmap bitmap, final int binarization_method, final int compression_method, int paper_type, int alignment, int printer_speed, int print_density, boolean kick_out_drawer_before_print, final double feed_paper_after_print_in_mm, final int cut_paper_after_print, final int wait_printer_status_print_result_timeout_ms)
	{
		CAPrintLogger.debug("CAPrintCommon printBitmap started");
		final CAPrintResult print_result = new CAPrintResult();
		Pointer printer_handle = connector.getCurrentPrinterHandle();
		CAPrinterDevice device = connector.getCurrentPrinterDevice();
		final CAPrinterResolution printer_resolution = getPrinterResolution(connector);
		if(printer_resolution!=null && printer_resolution.getDotsPerMM()>0)
		{
			// Image height in mm, for example 800 px at 8 dots/mm = 100 mm; if the resolution is
			// unknown, the result keeps CAPrintResult's default.
			double source_image_height_mm = (double)bitmap.getHeight() / (double)printer_resolution.getDotsPerMM();
			print_result.sourceImageHeight = source_image_height_mm;
		}
		byte[] print_cmd = getBitmapPrintCmd(connector, bitmap, binarization_method, compression_method, paper_type, alignment, print_density, kick_out_drawer_before_print, feed_paper_after_print_in_mm, cut_paper_after_print);
		int settedPrintSpeed = printer_speed;
		// Speed is only adjusted when a positive speed was requested.
		if(printer_speed>0)
		{
			int expectSppSpeed = 0;
			if(device!=null && print_cmd!=null)
			{
				int spp_speed_in_bytes = 0;
				if(device.port_type.compareTo("") == 0)
				{
					spp_speed_in_bytes = getSppMaxSpeedInBytesPerSecond();
				}
				else if(device.port_type.compareTo("") == 0)
				{
					spp_speed_in_bytes = device.comBaudrate / 10;
				}

				if(spp_speed_in_bytes>0)
				{
					// Transfer time is command bytes divided by link bytes per second. Speed is
					// image mm divided by that time, clamped to 30..300 and used only if lower
					// than requested. For example, 102400 bytes at 20480 B/s takes 5 s; 100 mm / 5
					// s = 20, which is raised to 30, so a requested speed of 60 becomes 30.
					double transparent_trans_time_sec = (double)print_cmd.length / spp_speed_in_bytes;
					if(transparent_trans_time_sec>0)
					{
						// Speed the link can feed, kept between 30 and 300
						expectSppSpeed = (int)Math.round(print_result.sourceImageHeight/transparent_trans_time_sec);
						if(expectSppSpeed<30) expectSppSpeed=30;
						if(expectSppSpeed>300) expectSppSpeed=300;

						if(printer_speed>expectSppSpeed) settedPrintSpeed = expectSppSpeed;
					}
				}
			}
			byte[][] cmds = new byte[][] {
				print_cmd
			};
			print_cmd = byteArraysToBytes(cmds);
			print_result.settedPrintSpeed = settedPrintSpeed;
		}
		if(print_cmd!=null)
		{
			{
				final long start_write_time = System.currentTimeMillis();
				CAPrintLogger.debug("CAPrintCommon printBitmap CP_Port_Write started");
				// Success here means the count returned by the write equals the stream length.
				print_result.printResult = print_cmd.length == AutoReplyPrint.INSTANCE.CP_Port_Write(printer_handle, print_cmd, print_cmd.length, 180*1000);
				CAPrintLogger.debug("CAPrintCommon printBitmap CP_Port_Write finished");
				final long end_write_time = System.currentTimeMillis();
				final double time_used_in_s = (end_write_time - start_write_time) / 1000.0;
				print_result.writeDataSize = print_cmd.length;
				// Write time is kept in ms, and the speed is bytes per ms / 1024 × 1000, in KB/s:
				// 102400 bytes in 2000 ms gives 50 KB/s. The guard avoids dividing by zero when
				// the write takes no measurable time.
				print_result.writeTimeUsed = time_used_in_s * 1000;
				if(print_result.writeDataSize > 0 && print_result.writeTimeUsed > 0)
				{
					print_result.writeDataSpeed = (double)print_result.writeDataSize / print_result.writeTimeUsed / 1024 * 1000;//KB / S
				}
			}
		}
		// When a wait is requested, the printer's reported print result replaces the write result,
		// so a complete write followed by a failed print returns false; zero or a negative value
		// skips the wait.
		if(wait_printer_status_print_result_timeout_ms>0)
		{
			CAPrintLogger.debug("CAPrintCommon printBitmap CP_Pos_QueryPrintResult started");
			print_result.printResult = AutoReplyPrint.INSTANCE.CP_Pos_QueryPrintResult(printer_handle, wait_printer_status_print_result_timeout_ms);
			CAPrintLogger.debug("CAPrintCommon printBitmap CP_Pos_QueryPrintResult finished");
		}

		CAPrintLogger.debug("CAPrintCommon printBitmap finished " + (print_result.printResult ? "success" : "failed"));
		return print_result.printResult;
	}

	public static boolean printSelfTestPage(CAPrinterConnector connector)
	{
		Pointer printer_handle = connector.getCurrentPrinterHandle();
		return AutoReplyPrint.INSTANCE.CP_Pos_PrintSelfTestPage(printer_handle);
	}

}
