package k2m.koli;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.printer.bluetooth.android.PrintGraphics;
import com.starmicronics.starioextension.ICommandBuilder;
import java.util.ArrayList;
import java.util.List;
import k2m.koli.model.ModelLineToPrint;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.printer.BluetoothPrinter;
import k2m.koli.printer.model.EmailReceipt;
import k2m.koli.printer.model.PaymentConfirmationReplacement;
import k2m.koli.printer.model.ReceiptPrintingObject;
import k2m.koli.printer.model.ReceiptsPrintingQueue;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.StarBigPrinter;
import k2m.koli.utils.StarSmallPrinter;
import k2m.koli.utils.Utils;

/**
 * Formats receipts and shift reports and sends them to the connected Bluetooth printer. Non-Star
 * printers get raw setPrinter/printText commands or rendered images. Star printers of type 3 get
 * one command buffer built through StarSmallPrinter. Other Star printers get direct per-line
 * commands.
 */
public class Printer {

	private static Activity activity;
	private AQuery aq;
	public ReceiptPrintingObject receiptPrintingObject;
	public CarData carData;
	public BluetoothPrinter bluetoothPrinter;
	String ticketNo;
	private long lastTimeTryToConnect = 0;

	public interface PrinterConnectionCallback {
		void onPrinterConnected();
		void onPrinterNotConnected();
	}

	/**
	 * Cuts s into pieces of interval characters, with the remainder last. For example, "abcdefg"
	 * with 3 gives "abc", "def", "g". An empty s gives a zero-length array, and the last-bit
	 * assignment then fails. The only caller passes values longer than 28.
	 */
	private String[] splitStringEvery(String s, int interval) {
	    int arrayLength = (int) Math.ceil(((s.length() / (double)interval)));
	    String[] result = new String[arrayLength];

	    int j = 0;
	    int lastIndex = result.length - 1;
	    for (int i = 0; i < lastIndex; i++) {
	        result[i] = s.substring(j, j + interval);
	        j += interval;
	    } // Add the last bit
	    result[lastIndex] = s.substring(j);

	    return result;
	}

	/**
	 * Prints deposit number, shift notes and bulk transfer. Returns false only when a model 1
	 * image fails to print. Star types 2 and 3 delegate to their own printers.
	 */
	private boolean printOtherInformation(ModelShiftReport reportData) {
		int printerType = SharedPreferencesUtils.readLastPrinterType(activity);

		if (printerType < 2) {

			Bitmap canvasImage = null;

			String[] rows = {
					MainScreenActivity.getResString(R.string.deposit_slip_number),
					MainScreenActivity.getResString(R.string.shift_notes) + ":",
					MainScreenActivity.getResString(R.string.bulk_transfer_label)
			};

			String bulkTransferValue = "";
			if (reportData.getBulkTransfer().size() > 0
					&& !TextUtils.isEmpty(reportData.getBulkTransferToDisplay())) {

				bulkTransferValue = Printer.getBulkTransferToPrint(
						reportData.getBulkTransferToDisplay());
			}

			String[] values = {
					reportData.getShiftInfo().getDepositNumber(),
					reportData.getShiftInfo().getNotes(),
					bulkTransferValue
			};

			if (bluetoothPrinter.getModel() == 1) {
				PrintGraphics canvas = new PrintGraphics();
				canvas.initPaint();
				canvas.initCanvas(600);

				canvas.setTextSize(30);
				canvas.drawText(20, 70, MainScreenActivity.getResString(R.string.other_information));
				canvas.drawRectangle(20, 74, 600, 76);

				canvasImage = canvas.getCanvasImage();
				int receiptImageResult = bluetoothPrinter.printImage(canvasImage);
				if (receiptImageResult != 0)
					return false;

				canvas = new PrintGraphics();
				canvas.initPaint();
				canvas.initCanvas(600);

				int offset = 0;
				canvas.setTextSize(20);

				for (int i = 0; i < rows.length; i++) {
					canvas.drawText(30, offset * 40 + 40, rows[i] + ":");
					
					String[] splitValue;
					// Values over 28 characters are wrapped onto extra 40-pixel rows in the value
					// column. The offset++ after the row then leaves one more row below them.
					if (values[i] != null && values[i].length() > 28) {
						splitValue = splitStringEvery(values[i], 28);
						Log.v("Printer", "splitValue length " + splitValue.length);
						
						for (int j = 0; j < splitValue.length; j++) {
							canvas.drawText(200, offset*40 + 40, splitValue[j]);
							offset++;
						}
					} else {
						canvas.drawText(
								200,
								offset * 40 + 40,
								values[i] == null
								|| values[i].length() == 0 ? " n/a" : "" + values[i]
						);
					}
					offset++;
				}
				canvas.drawLine(0, offset * 40 + 20, 5, offset * 40 + 20);
				int readPaymentInfoResult = bluetoothPrinter.printImage(canvas.getCanvasImage());
				if (readPaymentInfoResult != 0)
					return false;

			} else if (bluetoothPrinter.getModel() == 2) {
				bluetoothPrinter.setPrinter(2, 185);
				bluetoothPrinter.printText("\n"
						+ MainScreenActivity.getResString(R.string.other_information) + "\n");
				bluetoothPrinter.setPrinter(2, 8);
				bluetoothPrinter
						.printText("------------------------------------------------\n");

				// maxlength is computed but the rows below print with fixed three-space padding.
				int maxlength = 0;
				for (int i = 0; i < rows.length; i++) {
					if (maxlength < rows[i].length())
						maxlength = rows[i].length();
				}
				for (int i = 0; i < rows.length; i++) {

					bluetoothPrinter.setPrinter(2, 8);
					bluetoothPrinter.printText(rows[i] + "   ");
					bluetoothPrinter.setPrinter(2, 0);
					bluetoothPrinter.printText(values[i] == null
							|| values[i].length() == 0 ? "n/a \n\n" : values[i] + "\n\n");

				}
			}
		} else if (printerType == 2) {
			StarBigPrinter.printOtherShiftInformation(reportData, bluetoothPrinter, activity);
		} else if (printerType == 3) {
			StarSmallPrinter.printOtherShiftInformation(reportData, bluetoothPrinter, activity);
		}

		return true;
	}

	/**
	 * Synchronized so two reports sent through this instance cannot interleave their commands on
	 * the printer. Sections print in call order, so reordering the calls reorders the paper.
	 */
	private synchronized boolean printShiftReport(ModelShiftReport reportData) {

		boolean result = printShiftInfo(reportData);
		if (result != true)
			return false;

		// Shift type 0 prints the full report. Type 2 prints only supplemental collections,
		// services and validation 2. Any other type prints just the shift info.
		if (reportData.getShiftInfo().getDictShiftType() == 0) {

			if (reportData.getRevenueStats().isEmpty()) {
				if (reportData.getStatistics().isEmpty())
					result = printShiftCounters(reportData);
				else
					result = printShiftStatistics(reportData);
			} else {
				result = printNewShiftStatistics(reportData);
			}
			if (result == false)
				return false;

			if (reportData.getCollectionsSplit() == null) {
				if (reportData.getEmployeePayment() == null)
					result = printShiftPayments(reportData);
				else
					result = printShiftEmployeePayments(reportData);
			} else {
				result = printNewCollectionsSplit(reportData);
			}
			if (!result) {
				return false;
			}

			result = printPaymentsAndTips(reportData);

			if (result != true)
				return false;

			result = printServices(reportData);

			if (reportData.isUseValidation2())
				result = printValiation2(reportData);
			else
				result = printValiation(reportData);

			// This overwrites the services and validation results. Only the employee activity
			// result is checked, and only after the other-information block and event note have
			// printed.
			result = printEmployeeActivityList(reportData);

			printOtherInformation(reportData);

			if (CompanyData.isSpecialEvent()
					&& CompanyData.getSpecialEventInfo().getNote()
							.length() > 0) {
				bluetoothPrinter.setPrinter(2, 185);
				bluetoothPrinter.printText("\n"
						+ MainScreenActivity.getResString(R.string.notes) + "\n");
				bluetoothPrinter.setPrinter(2, 8);
				bluetoothPrinter
						.printText("------------------------------------------------\n");

				// Event note
				String event = CompanyData.getSpecialEventInfo().getNote();
				
				bluetoothPrinter.setPrinter(13,
						ModelLineToPrint.ALIGMENT.LEFT.asInt());
				bluetoothPrinter.setPrinter(2,
						ModelLineToPrint.FONT_SIZE.SMALL.asInt());
				
				if (event.length() > ModelLineToPrint.FONT_SIZE.SMALL.length()) {
					String[] noteText = Utils.wrapText(event, ModelLineToPrint.FONT_SIZE.SMALL.length(), true);
					for (String noteLine : noteText) {
						bluetoothPrinter.printText(noteLine + "\n");
					}
				} else {
					bluetoothPrinter.printText(event + "\n");
				}
			}

			// Result of the employee activity list
			if (result != true)
				return false;

			// The canvas is built for every model but is printed only on model 1. Model 2 gets
			// three setPrinter(3) commands instead.
			PrintGraphics canvas = new PrintGraphics();
			canvas.initPaint();
			canvas.initCanvas(600);
			canvas.drawRectangle(600, 160, 600, 161);
			if (bluetoothPrinter.getModel() == 1) {
				bluetoothPrinter.printImage(canvas
						.getCanvasImage());
			} else if (bluetoothPrinter.getModel() == 2) {
				bluetoothPrinter.setPrinter(3);
				bluetoothPrinter.setPrinter(3);
				bluetoothPrinter.setPrinter(3);
			}
		} else if (reportData.getShiftInfo().getDictShiftType() == 2) {
			
			printSupplementalCollections(reportData);
			printServices(reportData);
			printValiation2(reportData);
			
			bluetoothPrinter.printText("\n\n\n\n");
		}

		return true;
	}

	/**
	 * Returns false without printing when the current car does not belong to the requested ticket.
	 */
	private boolean printCheckoutReceipt(String ticket) {
		if (!carData.getId().equals(ticket)) {
			return false;
		}

		if (carData == null) {
			carData = CompanyData.getCarByTicket(ticketNo);
		}

		if (carData != null)
			carData.updatePayments();

		List<ModelLineToPrint> receipt;
		// Charge algorithm 1 uses the new-taxes receipt template. Every other value uses the plain
		// email receipt.
		if (CompanyData.getChargeAlgorithm() == 1)
			receipt = EmailReceipt.getEmailReceiptForNewTaxesAlgorithm(carData,
					CompanyData.getReceiptReplacement());
		else
			receipt = EmailReceipt.getEmailReceipt(carData,
					CompanyData.getEmailReceipt());

		int printerType = SharedPreferencesUtils.readLastPrinterType(activity);

		if (!bluetoothPrinter.getPrinterName().startsWith("Star")) {
			for (ModelLineToPrint lineToPrint : receipt) {

				bluetoothPrinter.setPrinter(13,
						lineToPrint.getAligment());
				int style = -1;
				if (lineToPrint.isBold()) {
					style = 57;
				}
				if (lineToPrint.isUnderline() && style < 0) {
					// Bold alone gives style 57, underline alone 144, both 57 | 0x80 = 185. When
					// neither is set the line's own font size is used instead.
					style = 144;
				} else if (lineToPrint.isUnderline()) {
					style |= 0x80;
				}

				if (style > 0) {
					bluetoothPrinter.setPrinter(2, style);
				} else {
					bluetoothPrinter.setPrinter(2,
							lineToPrint.getFont_size());
				}
				if (lineToPrint.getValue().length() > lineToPrint.getLength()) {
					// Long values are split on embedded newlines first, so each paragraph is
					// wrapped on its own.
					for (String valueLine : lineToPrint.getValue().split("\n")) {
						String[] noteText = Utils.wrapText(valueLine,
								lineToPrint.getLength(), true);
						for (String noteLine : noteText) {
							bluetoothPrinter.printText(noteLine + "\n");
						}
					}
				} else {
					bluetoothPrinter.printText(lineToPrint.getValue() + "\n");
				}
			}
			bluetoothPrinter.printText("\n\n\n\n");
		} else {

			// Type 3 builds a single command buffer, cuts, and sends it in one write. It returns
			// before the direct Star commands below.
			if (printerType == 3) {

				StarSmallPrinter.startDocument();
				for (ModelLineToPrint lineToPrint : receipt) {

					StarSmallPrinter.getBuilderInstance().appendAlignment(
							StarSmallPrinter.getAlignment(lineToPrint.getAligment()));

					if (lineToPrint.getFontSizeType() == ModelLineToPrint.FONT_SIZE.LARGE
							|| lineToPrint.isBold()) {
						StarSmallPrinter.getBuilderInstance()
								.appendMultiple(
										(lineToPrint.getValue() + "\n")
												.getBytes(), 2, 2);
					} else {
						StarSmallPrinter.getBuilderInstance().append(
								(lineToPrint.getValue() + "\n")
										.getBytes());
					}
				}

				StarSmallPrinter.getBuilderInstance().appendCutPaper(
						ICommandBuilder.CutPaperAction.PartialCutWithFeed);

				bluetoothPrinter.printByteData(StarSmallPrinter.endDocumentAndGetCommands());

				return true;
			}

			for (ModelLineToPrint lineToPrint : receipt) {

				bluetoothPrinter.setPositionAlignment((byte) lineToPrint.getAligment());
				switch (lineToPrint.getFontSizeType()) {
				case SMALL:
					bluetoothPrinter.selectFont((byte) 1);
					break;
				case LARGE:
					bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
					bluetoothPrinter.toggleTextSmoothing((byte) 1);
					break;
				default:
					break;
				}

				if (lineToPrint.isBold()) {
					bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
					bluetoothPrinter.toggleTextSmoothing((byte) 1);
				} else if (lineToPrint.isUnderline()) {
					bluetoothPrinter.selectFont((byte) 16);
				}
				if (lineToPrint.getValue().length() > lineToPrint.getLength()) {
					for (String valueLine : lineToPrint.getValue().split("\n")) {
						String[] noteText = Utils.wrapText(valueLine,
								lineToPrint.getLength(), true);
						for (String noteLine : noteText) {
							bluetoothPrinter.printText(noteLine + "\n");
						}
					}
				} else {
					bluetoothPrinter.printText(lineToPrint.getValue() + "\n");
				}

				// Font, size, smoothing and alignment are reset after every line so the next line
				// starts from defaults.
				bluetoothPrinter.selectFont((byte) 0);
				bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
				bluetoothPrinter.toggleTextSmoothing((byte) 0);
				bluetoothPrinter.setPositionAlignment((byte) 0);
			}

			bluetoothPrinter.cutPaper((byte) 2);

		}

		return true;
	}

	private boolean printReceipt(String ticket) {
		
		CarData carData = receiptPrintingObject.getCarData();
		ModelPaymentTransaction paymentTransaction = receiptPrintingObject.getTransaction();
		ArrayList<ModelLineToPrint> replacements = CompanyData.getReceiptLines();
		String[] receipt = new String[replacements.size()];

		aq = new AQuery(activity);

		int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
		// The Star type 3 document must be started before any builder call in the loop and ended
		// once after it.
		if (printerType == 3) {
			StarSmallPrinter.startDocument();
		}

		Bitmap logoTicketBitmap = logoTicketToPrint(activity);

		for (int i = 0; i < receipt.length; i++) {
			Log.v("Printer", "begin printing");
			receipt[i] = replacements.get(i).getValue();

			// Template tokens are substituted only when car data exists. Otherwise the raw
			// template text is printed.
			if (carData != null) {
				Log.v("Printer", "carData != null");
				if (replacements.get(i).getType() == ModelLineToPrint.TYPE.LOGO.asInt()) {
					if (logoTicketBitmap != null) {
						if (printerType < 2) {
							bluetoothPrinter.printImage(logoTicketBitmap);
							Log.v("Printer", "LineToPrint.TYPE.LOGO " + i);
						}
					}
				} else {

					for (PaymentConfirmationReplacement r : PaymentConfirmationReplacement
							.values()) {
						Log.v("Printer", "replacement: " + r.getReplacement());
						if (receipt[i].contains(r.getReplacement())) {
							receipt[i] = receipt[i].replace(
									r.getReplacement(),
									r.replace(carData,
											paymentTransaction));
							Log.v("Printer", replacements.get(i).getValue()
									+ " f:"
									+ replacements.get(i).getFont_size()
									+ " a:"
									+ replacements.get(i).getAligment()
									+ " t:"
									+ replacements.get(i).getType());
						}
					}
					
				}
			} else {
				Log.v("Printer", "carData == null");
			}

			if (!bluetoothPrinter.getPrinterName().startsWith("Star")) {
				if (replacements.get(i).getType() == ModelLineToPrint.TYPE.BARCODE.asInt()) {
					if (bluetoothPrinter.getModel() == 1) {
						bluetoothPrinter.setPrinter(13, 49);
						bluetoothPrinter.setBarCode(3, 80, 2, (byte) 4);
						// Asterisks are the Code 39 start and stop characters. Only model 1 prints
						// a barcode on non-Star printers.
						bluetoothPrinter.printBarCode("*" + carData.getTicketNo() + "*");
					}
				} else if (replacements.get(i).getType() == ModelLineToPrint.TYPE.LOGO.asInt()) {
					if (logoTicketBitmap != null) {
						bluetoothPrinter.printImage(logoTicketBitmap);
						Log.v("Printer", "LineToPrint.TYPE.LOGO " + i);
					}
				} else {
					bluetoothPrinter.setPrinter(13,
							replacements.get(i).getAligment());
					bluetoothPrinter.setPrinter(2, replacements.get(i)
							.getFont_size());
					if (receipt[i].length() > replacements.get(i).getLength()) {
						String[] noteText = Utils.wrapText(receipt[i], replacements.get(i)
								.getLength(), true);
						{
							for (String noteLine : noteText) {
								bluetoothPrinter.printText(noteLine + "\n");
							}
						}
					} else {
						bluetoothPrinter.printText(receipt[i] + "\n");
					}
				}
				bluetoothPrinter.setPrinter(2, 0);
			} else {
				if (printerType == 3) {

					if (replacements.get(i).getType() == ModelLineToPrint.TYPE.BARCODE.asInt()) {
						StarSmallPrinter.getBuilderInstance().appendAlignment(
								ICommandBuilder.AlignmentPosition.Center);
						// Here the ticket number is passed without asterisks, and the builder
						// encodes it as Code 39 itself.
						StarSmallPrinter.getBuilderInstance().appendBarcode(
								carData.getTicketNo().getBytes(),
								ICommandBuilder.BarcodeSymbology.Code39,
								ICommandBuilder.BarcodeWidth.Mode1, 40,
								true);
						StarSmallPrinter.getBuilderInstance().appendUnitFeed(32);
					} else if (replacements.get(i).getType() == ModelLineToPrint.TYPE.LOGO.asInt()) {
						if (logoTicketBitmap != null) {
							StarSmallPrinter.getBuilderInstance().appendAlignment(
									ICommandBuilder.AlignmentPosition.Center);
							StarSmallPrinter.getBuilderInstance().appendBitmap(logoTicketBitmap,
									true);
						}
					} else {
						StarSmallPrinter.getBuilderInstance().appendAlignment(
								StarSmallPrinter.getAlignment(replacements.get(i).getAligment()));

						if (replacements.get(i).getFontSizeType() == ModelLineToPrint.FONT_SIZE.LARGE) {
							StarSmallPrinter.getBuilderInstance().appendMultiple(
									(receipt[i] + "\n").getBytes(), 2, 2);
						} else {
							StarSmallPrinter.getBuilderInstance().append(
									(receipt[i] + "\n").getBytes());
						}
					}

					// Type 3 lines are only appended to the buffer. Skipping the direct Star
					// commands below keeps them from being printed twice.
					continue;
				}

				if (replacements.get(i).getType() == ModelLineToPrint.TYPE.BARCODE.asInt()) {
					bluetoothPrinter.setPositionAlignment((byte) 1);
					bluetoothPrinter.printBarcodeStar(carData.getTicketNo());
					bluetoothPrinter.setPositionAlignment((byte) 0);
				} else if (replacements.get(i).getType() == ModelLineToPrint.TYPE.LOGO.asInt()) {
					if (logoTicketBitmap != null) {
						bluetoothPrinter.printLogo(logoTicketBitmap);
						Log.v("Printer", "LineToPrint.TYPE.LOGO " + i);
					}
				} else {
					bluetoothPrinter.setPositionAlignment((byte) replacements.get(i)
							.getAligment());
					switch (replacements.get(i).getFontSizeType()) {
					case SMALL:
						bluetoothPrinter.selectFont((byte) 1);
						break;
					case LARGE:
						bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
						bluetoothPrinter.toggleTextSmoothing((byte) 1);
						break;
					default:
						break;
					}

					if (receipt[i].length() > replacements.get(i).getLength()) {
						String[] noteText = Utils.wrapText(receipt[i], replacements.get(i)
								.getLength(), true);
						{
							for (String noteLine : noteText) {
								bluetoothPrinter.printText(noteLine + "\n");
							}
						}
					} else {
						bluetoothPrinter.printText(receipt[i] + "\n");
					}

					bluetoothPrinter.selectFont((byte) 0);
					bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
					bluetoothPrinter.toggleTextSmoothing((byte) 0);
					bluetoothPrinter.setPositionAlignment((byte) 0);

				}
			}
		}

		// Type 3 skips the trailing blank lines because its partial cut already feeds the paper.
		if (printerType != 3)
			bluetoothPrinter.printText("\n\n\n\n");

		if (bluetoothPrinter.getPrinterName().startsWith("Star") && printerType != 3)
			bluetoothPrinter.cutPaper((byte) 2);
		else if (bluetoothPrinter.getPrinterName().startsWith("Star") && printerType == 3) {
			StarSmallPrinter.getBuilderInstance().appendCutPaper(
					ICommandBuilder.CutPaperAction.PartialCutWithFeed);

			bluetoothPrinter.printByteData(StarSmallPrinter.endDocumentAndGetCommands());
		}

		// The receipt leaves the queue only after all commands were sent. An exception earlier
		// leaves it queued.
		ReceiptsPrintingQueue.getInstance().remove(receiptPrintingObject);

		return true;
	}

	private ArrayList<String> printReplacementPayments(CarData carData, boolean showHidden) {
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<ModelPaymentTransaction> paymentList = new ArrayList<ModelPaymentTransaction>();
		int lengthString = 0;
		for (int i = 0; i < carData.getPaymentList().size(); i++) {
			ModelPayment modelPayment = CompanyData.getPaymentById(carData.getPaymentList().get(i)
					.getPaymentDefId());

			if (modelPayment != null && (modelPayment.isReceipt() == 1 || showHidden)
					&& carData.getPaymentList().get(i).amount != 0) {
				paymentList.add(carData.getPaymentList().get(i));
				// Each kept payment overwrites this, so the padding width comes from the last
				// payment added, not the longest.
				lengthString = PriceUtils.INSTANCE.priceToDisplay(
						carData.getPaymentList().get(i).amount).replaceAll("\\s+", " ").length();
			}
		}

		for (int i = 0; i < paymentList.size(); i++) {
			String value = "";

			int tmpLength = lengthString
					- PriceUtils.INSTANCE.priceToDisplay(paymentList.get(i).amount)
							.replaceAll("\\s+", " ").length() + 1;

			// Pads amounts to the width of the last kept payment's text. For example, if that
			// width is 6 and this amount's text is 5, tmpLength is 2, giving two spaces.
			String emptySpace = new String(new char[tmpLength]).replace('\0', ' ');

			if (i == 0) {
				value = "Amount Paid: "
						+ emptySpace
						+ PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(paymentList.get(i).amount))
								.replaceAll("\\s+", " ") + " ("
						+ paymentList.get(i).paymentTypeName + ")";
			} else {
				// Thirteen spaces match the width of "Amount Paid: ", so later amounts line up
				// under the first one.
				value = "             "
						+ emptySpace
						+ PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(paymentList.get(i).amount))
								.replaceAll("\\s+", " ") + " ("
						+ paymentList.get(i).paymentTypeName + ")";
			}

			result.add(value);
		}

		return result;
	}

	public long getLastTimeTryToConnect() {
		return lastTimeTryToConnect;
	}

	public void setLastTimeTryToConnect(long lastTimeTryToConnect) {
		this.lastTimeTryToConnect = lastTimeTryToConnect;
	}

}
