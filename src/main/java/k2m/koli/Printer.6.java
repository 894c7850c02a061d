package k2m.koli;

import android.app.Activity;
import com.printer.bluetooth.android.PrintGraphics;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import k2m.koli.model.ModelEmployeeActivity;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.model.ShiftReport.ModelShiftEmployee;
import k2m.koli.printer.BluetoothPrinter;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.StarBigPrinter;
import k2m.koli.utils.StarSmallPrinter;

/**
 * Prints shift report sections, as an image for model 1, as plain text for model 2, or through the
 * Star printer helpers for types 2 and 3.
 */
public class Printer {
	public BluetoothPrinter bluetoothPrinter;
	
	private static Activity activity;
	
	/**
	 * Prints each employee's collection totals per payment, followed by a TOTAL row taken from the
	 * payments themselves.
	 */
	private boolean printShiftEmployeePayments(ModelShiftReport modelShiftReport) {
		int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
		
		// Types below 2 print here, as graphics for model 1 or as text for model 2. Types 2 and 3
		// go to the Star printers; any other type prints nothing.
		if(printerType < 2) {
			ArrayList<ModelShiftEmployee> employees = modelShiftReport.getEmployeePayment().getEmployees();
			ArrayList<ModelPayment> payments = modelShiftReport.getEmployeePayment().getPayments();
			
			if(bluetoothPrinter.getModel() == 1) {
				int width = 600;
				int startY = 0;
				int lineStartX = 0;
				int lineStopX = 0;
				int lineStartY = 0;
				int lineStopY = 0;
				
				PrintGraphics pg = new PrintGraphics();
				
				pg.initPaint();
				pg.initCanvas(width);
				pg.setTextSize(30);
				// Title baseline at y=55, underlined 4 px below with a 2 px bar from x=20 to 600.
				startY += 55;
				lineStartY = startY + 4;
				lineStartX = 20;
				lineStopX = 600;
				pg.drawText(20, startY, MainScreenActivity.getResString(R.string.collections));
				pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStartY + 2);
				startY += 15;
				pg.drawLine(0, startY, 1, startY);
							
				// The title is sent as its own image. If printing the body later fails, the title
				// has already come out.
				if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0)
					return false;
				
				pg = new PrintGraphics();
				pg.initPaint();
				pg.initCanvas(width);
				pg.setTextSize(20);
				
				startY = 0;
				int passo = 60;
				
				int colWidth = 114;
				//rows order: 5 on 1st row, 4 on 2nd row
				for(int i = 0; i < payments.size(); i++) {
					String str = payments.get(i).getName();
					
					// Payments go in groups of 9: columns 0-4 on the first line, and 5-8 on a
					// second line 30 px lower, shifted 75 px right. For example, i=7 lands at
					// x=114*2+75=303, y=60.
					int col = i % 9;
					
					if(col < 5) {
						startY = i / 9 * passo + 30;
						
						pg.drawText(colWidth * col, startY, str);
					}
					else {
						col -= 5;
						
						startY = i / 9 * passo + 60;
						
						pg.drawText(colWidth * col + 75, startY, str);
					}
				}
				
				// Each group of 9 payments takes two text lines (5 then 4), 60 px per group, plus
				// 60 px, plus 40 px when the last partial group reaches its second line. With 12
				// payments this is 60*1+60+0=120; with 16 it is 60*1+60+40=160.
				int rowHeight = passo * (payments.size() / 9) + 60 + (payments.size() % 9 > 5 ? 40 : 0);
				
				//one block of rowHeight per employee, the last block holds the totals
				for(int e = 0; e <= employees.size(); e++) {
					if(e < employees.size()) {
						pg.setFakeBoldText(true);
						// Block 0 holds the payment names. Employee e uses block e+1, and the
						// extra pass with e == employees.size() draws the totals.
						startY = (e + 1) * rowHeight;
						
						// Separator is 22 px above the employee name baseline, spanning the full
						// 600 px width.
						lineStartY = startY - 22;
						lineStopY = startY - 22;
						lineStartX = 0;
						lineStopX = 600;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
						pg.drawText(0, startY, employees.get(e).getName());
						pg.setFakeBoldText(false);
						
						for(int i = 0; i < payments.size(); i++) {
							// Each employee's payment list is read by the index of the shared
							// payments list. It must have at least as many entries, in the same
							// order.
							String str = employees.get(e).getPayments().get(i).getTotalAsString();
							
							int col = i % 9;
							
							if(col < 5) {
								pg.drawText(colWidth * col, passo * (i / 9) + 30 + startY, str);
							}
							else {
								col -= 5;
								
								pg.drawText(colWidth * col + 75, passo * (i / 9) + 60 + startY, str);
							}
						}
					}
					else {
						pg.setFakeBoldText(true);
						startY = (e + 1) * rowHeight;
						
						// The double rule above the totals is two 1 px lines, 15 and 11 px above
						// the block start.
						lineStartY = startY - 15;
						lineStopY = startY - 14;
						lineStartX = 0;
						lineStopX = 600;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
						
						lineStartY = startY - 11;
						lineStopY = startY - 10;
						lineStartX = 0;
						lineStopX = 600;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
						
						pg.drawText(0, startY + 15, "TOTAL");
						
						for(int i = 0; i < payments.size(); i++) {
							String str = payments.get(i).getTotalAsString();
							
							int col = i % 9;
							
							if(col < 5) {
								// Totals sit 15 px lower than the employee values (45/75 instead
								// of 30/60) to clear the TOTAL label drawn at +15.
								pg.drawText(colWidth * col, passo * (i / 9) + 45 + startY, str);
							}
							else {
								col -= 5;
								
								pg.drawText(colWidth * col + 75, passo * (i / 9) + 75 + startY, str);
							}
						}
					}
				}
				
				if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0)
					return false;
			}
			else if(bluetoothPrinter.getModel() == 2) {
				bluetoothPrinter.setPrinter(2, 185);
				bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.collections) + "\n");
				bluetoothPrinter.setPrinter(2, 8);
				
				bluetoothPrinter.printText("------------------------------------------------\n");
				
				for(int i = 0; i < payments.size(); i++) {
					String str = payments.get(i).getName().trim();
					
					// Right-aligns the name in a 12-char column; names of 12 or more chars are cut
					// to 10. Four columns per line keeps within the 48-char rule.
					if(str.length() < 12) {
						char[] chars = new char[12 - payments.get(i).getName().length()];
						Arrays.fill(chars, ' ');
						
						str = new String(chars) + payments.get(i).getName();
					}
					else
						str = str.substring(0, 10);
					
					bluetoothPrinter.printText(str);
					
					// Break the line after every fourth entry and after the last one.
					if(i % 4 == 3 || i == payments.size() - 1)
						bluetoothPrinter.printText("\n");
				}
				
				for(int e = 0; e <= employees.size(); e++) {
					if(e < employees.size()) {
						bluetoothPrinter.setPrinter(2, 8);
						bluetoothPrinter.printText(employees.get(e).getName() + "\n");
						bluetoothPrinter.setPrinter(2, 0);
						
						for(int i = 0; i < payments.size(); i++) {
							String str = employees.get(e).getPayments().get(i).getTotalAsString();
							
							if(str.length() < 12) {
								char[] chars = new char[12 - employees.get(e).getPayments().get(i).getTotalAsString().length()];
								Arrays.fill(chars, ' ');
								
								str = new String(chars) + employees.get(e).getPayments().get(i).getTotalAsString();
							}
							else
								str = str.substring(0, 10);
							
							bluetoothPrinter.printText(str);
							
							if(i % 4 == 3 || i == payments.size() - 1)
								bluetoothPrinter.printText("\n");
						}
					}
					else {
						bluetoothPrinter.setPrinter(2, 136);
						bluetoothPrinter.printText("        ========================================\n");
						bluetoothPrinter.printText("TOTAL\n");
						bluetoothPrinter.setPrinter(2, 8);
						
						for(int i = 0; i < payments.size(); i++) {
							String str = payments.get(i).getTotalAsString();
							
							if(str.length() < 12) {
								char[] chars = new char[12 - payments.get(i).getTotalAsString().length()];
								Arrays.fill(chars, ' ');
								
								str = new String(chars) + payments.get(i).getTotalAsString();
							}
							else
								str = str.substring(0, 10);
							
							bluetoothPrinter.printText(str);
							
							if(i % 4 == 3 || i == payments.size() - 1)
								bluetoothPrinter.printText("\n");
						}
						
						bluetoothPrinter.printText("\n");
					}
				}
			}
		}
		else if(printerType == 2)
			StarBigPrinter.printShiftEmployeePayments(modelShiftReport, bluetoothPrinter);
		else if(printerType == 3)
			StarSmallPrinter.printShiftEmployeePayments(modelShiftReport, bluetoothPrinter);
		
		// Returns false only when printImage fails. An unknown printer type or model still returns
		// true with nothing printed.
		return true;
	}
	
	/*
	 * print the employees' clock in / clock out list with the worked time totals
	 * modelShiftReport: ModelShiftReport
	 */
	private boolean printEmployeeActivityList(ModelShiftReport modelShiftReport) {
		final int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
		
		if(printerType < 2) {
			final DateFormat dateFormat = DateUtils.getTimeFormat(activity);
			ArrayList<ModelEmployeeActivity> employeeActivityList = modelShiftReport.getEmployeeActivityList();
			
			// Sorts the list in place by name so that each employee's entries are adjacent. Blank
			// repeated names and per-employee subtotals both depend on this order.
			Collections.sort(employeeActivityList, new Comparator<ModelEmployeeActivity>(){
				@Override
				public int compare(ModelEmployeeActivity item1, ModelEmployeeActivity item2) {
					return item1.getName().compareTo(item2.getName());
				}
			});
			
			if(bluetoothPrinter.getModel() == 1) {
				int width = 600;
				int startY = 0;
				int lineStartX = 0;
				int lineStopX = 0;
				int lineStartY = 0;
				int lineStopY = 0;
				
				PrintGraphics pg = new PrintGraphics();
				
				pg.initPaint();
				pg.initCanvas(width);
				pg.setTextSize(30);
				startY += 55;
				lineStartY = startY + 4;
				lineStartX = 20;
				lineStopX = 600;
				pg.drawText(20, startY, MainScreenActivity.getResString(R.string.employees));
				pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStartY + 2);
							
				if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0)
					return false;
				
				pg = new PrintGraphics();
				pg.initPaint();
				pg.initCanvas(width);
				pg.setTextSize(20);
				
				startY = 40;
				
				String head[] = {"", "Role", "CLK IN", "CLK OUT"};
				int x = 0, y = 0;
				
				// Header x positions accumulate to 0, 200, 350 and 450; the cell loop below uses
				// the same offsets.
				for(int i = 0; i < 4; i++) {
					switch(i) {
						case 1:
							x += 200;
							break;
						case 2:
							x += 150;
							break;
						case 3:
							x += 100;
							break;
					}
					
					pg.drawText(x, startY, head[i]);
				}
				
				long shiftTimeTotal = 0;
				long employeeTimeTotal = 0;
				int tot = 0;
				
				for(int i = 0; i < employeeActivityList.size(); i++) {
					String str = "";
					startY += 40;
					x = 0;
					y = 0;
					
					for(int j = 0; j < 4; j++) {
						str = "";
						
						switch(j) {
							case 0:
								// The name is shown only on the first entry of a run, so later
								// entries of the same employee leave column 0 empty.
								str = (i != 0 && employeeActivityList.get(i).getName().equals(employeeActivityList.get(i - 1).getName())) ? "" : employeeActivityList.get(i).getName();
								break;
							case 1:
								str = employeeActivityList.get(i).getRoleName();
								x += 200;
								break;
							case 2:
								str = (employeeActivityList.get(i).getClockIn() > 0) ? dateFormat.format(new Date(employeeActivityList.get(i).getClockIn())) : "-----";
								x += 150;
								break;
							case 3:
								str = (employeeActivityList.get(i).getClockOut() > 0) ? dateFormat.format(new Date(employeeActivityList.get(i).getClockOut())) : "-----";
								x += 100;
								break;
						}
						
						pg.drawText(x, startY, str);
					}
					
					long employeeTime = 0;
					
					// A clock value of 0 or less counts as missing. A missing clock-out runs to
					// the shift end, or to the current server time while the shift has no end. A
					// missing clock-in starts at the shift start, and with neither value the whole
					// shift is counted.
					if(employeeActivityList.get(i).getClockOutUTC() > 0 && employeeActivityList.get(i).getClockInUTC() > 0)
						employeeTime = employeeActivityList.get(i).getClockOutUTC() - employeeActivityList.get(i).getClockInUTC();
					else if(employeeActivityList.get(i).getClockOutUTC() <= 0 && employeeActivityList.get(i).getClockInUTC() > 0) {
						if(modelShiftReport.getShiftInfo().getEndTimeUTC() > 0)
							employeeTime = modelShiftReport.getShiftInfo().getEndTimeUTC() - employeeActivityList.get(i).getClockInUTC();
						else
							employeeTime = DateUtils.getCurrentServerTimeMillis() - employeeActivityList.get(i).getClockInUTC();
					}
					else if(employeeActivityList.get(i).getClockOutUTC() > 0 && employeeActivityList.get(i).getClockInUTC() <= 0)
						employeeTime = - modelShiftReport.getShiftInfo().getStartTimeUTC() + employeeActivityList.get(i).getClockOutUTC();
					else {
						if(modelShiftReport.getShiftInfo().getEndTimeUTC() > 0)
							employeeTime = modelShiftReport.getShiftInfo().getEndTimeUTC() - modelShiftReport.getShiftInfo().getStartTimeUTC();
						else
							employeeTime = DateUtils.getCurrentServerTimeMillis() - modelShiftReport.getShiftInfo().getStartTimeUTC();
					}
					
					employeeTimeTotal += employeeTime;
					
					// This is the last entry of a run of equal names, so the employee subtotal
					// follows. It reads modelShiftReport.getEmployeeActivityList() again, so that
					// list must be in the same sorted order.
					if(i + 1 == employeeActivityList.size() || !modelShiftReport.getEmployeeActivityList().get(i).getName().equals(modelShiftReport.getEmployeeActivityList().get(i + 1).getName())) {
						// The rule sits between an entry and its subtotal. Rows start at y=40 and
						// every entry and every subtotal adds 40, so with i=0 and tot=0 the entry
						// is at 80, this rule at 100 and the subtotal at 120.
						y = 140 + (i - 1 + tot) * 40;
						
						lineStartX = 200;
						lineStopX = 600;
						lineStartY = y;
						lineStopY = y + 1;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
						
						employeeTime = roundTime(employeeTimeTotal, true);
						str = k2m.koli.printer.Utils.formatDateWithoutDays(employeeTime);
						char[] chars = new char[48 - str.length()];
						Arrays.fill(chars, ' ');
						
						startY += 40;
						
						pg.drawText(450, startY, str);
						
						// The shift total adds up the already-rounded employee totals, and the
						// running sum goes through roundTime again each time.
						shiftTimeTotal += employeeTime;
						shiftTimeTotal = roundTime(shiftTimeTotal, false);
						
						employeeTimeTotal = 0;
						tot++;
					}
					
					if(i == employeeActivityList.size() - 1) {
						// tot has already been raised for this last subtotal. With i=0 the double
						// rule lands at 137 and 140, between the subtotal at 120 and the shift
						// total drawn at 160.
						y = 137 + (i - 1 + tot) * 40;
						
						lineStartX = 200;
						lineStopX = 600;
						lineStartY = y;
						lineStopY = y + 1;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
						
						y += 3;
						
						lineStartX = 200;
						lineStopX = 600;
						lineStartY = y;
						lineStopY = y + 1;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
					}
				}
				
				startY += 40;
				// The shift total is drawn at x=350 so it ends near the right edge, under the
				// subtotals at x=450.
				String str = MainScreenActivity.getResString(R.string.shift_total) + " " + k2m.koli.printer.Utils.formatDateWithoutDays(shiftTimeTotal);
				char[] chars = new char[48 - str.length()];
				Arrays.fill(chars, ' ');
				
				pg.drawText(350, startY, str);
				
				if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0)
					return false;
			}
			else if(bluetoothPrinter.getModel() == 2) {
				bluetoothPrinter.setPrinter(2, 185);
				bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.employees) + "\n");
				bluetoothPrinter.setPrinter(2, 8);
				
				bluetoothPrinter.printText("------------------------------------------------\n");
				
				// Column widths are 18+10+10+10 = 48, matching the dashed rule.
				String head[] = {"                  ", "      ROLE", "    CLK IN", "   CLK OUT"};
				
				for(int i = 0; i < 4; i++)
					bluetoothPrinter.printText(head[i]);
				
				bluetoothPrinter.printText("\n");
				
				long shiftTimeTotal = 0;
				long employeeTimeTotal = 0;
				
				for(int i = 0; i < employeeActivityList.size(); i++) {
					String str = "";
					
					for(int j = 0; j < 4; j++) {
						str = "";
						
						switch(j) {
							case 0:
								str = (i != 0 && employeeActivityList.get(i).getName().equals(employeeActivityList.get(i - 1).getName())) ? "" : employeeActivityList.get(i).getName();
								
								// Name is left-aligned in 18 chars; longer names are cut to 17 so
								// a space remains before the role.
								if(str.length() < 18) {
									char[] chars = new char[18 - str.length()];
									Arrays.fill(chars, ' ');
									
									str += new String(chars);
								}
								else
									str = str.substring(0, 17);
								
								break;
							case 1:
								str = employeeActivityList.get(i).getRoleName();
								
								if(str.length() < 10) {
									char[] chars = new char[10 - employeeActivityList.get(i).getRoleName().length()];
									Arrays.fill(chars, ' ');
									
									str = new String(chars) + employeeActivityList.get(i).getRoleName();
								}
								else
									str = str.substring(0, 9);
								
								break;
							case 2:
								if(employeeActivityList.get(i).getClockIn() > 0) {
									str = dateFormat.format(new Date(employeeActivityList.get(i).getClockIn()));
									
									if(str.length() < 10) {
										char[] chars = new char[10 - str.length()];
										Arrays.fill(chars, ' ');
										
										str = new String(chars) + str;
									}
									else
										str = str.substring(0, 9);
								}
								else
									str = "     -----";
								
								break;
							case 3:
								if(employeeActivityList.get(i).getClockOut() > 0) {
									str = dateFormat.format(new Date(employeeActivityList.get(i).getClockOut()));
									
									if(str.length() < 10) {
										char[] chars = new char[10 - str.length()];
										Arrays.fill(chars, ' ');
										
										str = new String(chars) + str;
									}
									else
										str = str.substring(0, 9);
								}
								else
									str = "     -----";
								
								break;
						}
						
						bluetoothPrinter.printText(str);
					}
					
					bluetoothPrinter.printText("\n");
					
					long employeeTime = 0;
					
					if(employeeActivityList.get(i).getClockOutUTC() > 0 && employeeActivityList.get(i).getClockInUTC() > 0) {
						employeeTime = employeeActivityList.get(i).getClockOutUTC() - employeeActivityList.get(i).getClockInUTC();
						
						employeeTimeTotal += employeeTime;
					}
					else if(employeeActivityList.get(i).getClockOutUTC() <= 0 && employeeActivityList.get(i).getClockInUTC() > 0) {
						if(modelShiftReport.getShiftInfo().getEndTimeUTC() > 0)
							employeeTime = modelShiftReport.getShiftInfo().getEndTimeUTC() - employeeActivityList.get(i).getClockInUTC();
						else
							employeeTime = DateUtils.getCurrentServerTimeMillis() - employeeActivityList.get(i).getClockInUTC();
						
						employeeTimeTotal += employeeTime;
					}
					else if(employeeActivityList.get(i).getClockOutUTC() > 0 && employeeActivityList.get(i).getClockInUTC() <= 0) {
						employeeTime = - modelShiftReport.getShiftInfo().getStartTimeUTC() + employeeActivityList.get(i).getClockOutUTC();
						
						employeeTimeTotal += employeeTime;
					}
					else {
						if(modelShiftReport.getShiftInfo().getEndTimeUTC() > 0)
							employeeTime = modelShiftReport.getShiftInfo().getEndTimeUTC() - modelShiftReport.getShiftInfo().getStartTimeUTC();
						else
							employeeTime = DateUtils.getCurrentServerTimeMillis() - modelShiftReport.getShiftInfo().getStartTimeUTC();
						
						employeeTimeTotal += employeeTime;
					}
					
					if(i + 1 == employeeActivityList.size() || !modelShiftReport.getEmployeeActivityList().get(i).getName().equals(modelShiftReport.getEmployeeActivityList().get(i + 1).getName())) {
						bluetoothPrinter.setPrinter(2, 136);
						// 18 spaces under the name column, then a 30-char rule under the role and
						// clock columns.
						bluetoothPrinter.printText("                  ------------------------------\n");
						bluetoothPrinter.setPrinter(2, 8);
						
						employeeTime = roundTime(employeeTimeTotal, true);
						str = k2m.koli.printer.Utils.formatDate(employeeTime);
						// Right-aligns the subtotal on the 48-column line, so the formatted text
						// must not be longer than 48 chars.
						char[] chars = new char[48 - str.length()];
						Arrays.fill(chars, ' ');
						str = new String(chars) + str + "\n";
						
						bluetoothPrinter.printText(str);
						
						shiftTimeTotal += employeeTime;
						shiftTimeTotal = roundTime(shiftTimeTotal, false);
						
						employeeTimeTotal = 0;
					}
				}
				
				bluetoothPrinter.setPrinter(2, 136);
				bluetoothPrinter.printText("                  ==============================\n");
				bluetoothPrinter.setPrinter(2, 8);
				
				String str = MainScreenActivity.getResString(R.string.shift_total) + " " + k2m.koli.printer.Utils.formatDate(shiftTimeTotal);
				char[] chars = new char[48 - str.length()];
				Arrays.fill(chars, ' ');
				str = new String(chars) + str + "\n";
				
				bluetoothPrinter.printText(str);
				bluetoothPrinter.printText("\n");
			}
		}
		else if(printerType == 2)
			StarBigPrinter.printEmployeeActivity(modelShiftReport, bluetoothPrinter, activity);
		else if(printerType == 3)
			StarSmallPrinter.printEmployeeActivity(modelShiftReport, bluetoothPrinter, activity);
		
		return true;
	}
	
}
