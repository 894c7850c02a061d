package k2m.koli;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import androidx.fragment.app.FragmentTransaction;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import k2m.koli.dialog.AssignEmployeeForCheckInFragment;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.task.AssignBaggageEmployee;
import k2m.koli.task.AssignEmployeeToCar;
import k2m.koli.task.CarReady;
import k2m.koli.task.CarRegistration;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetEmployeeStatsFromCheckin;
import k2m.koli.task.MarkCarAsWillComeback;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SearchType;
import k2m.koli.utils.ValetToast;

import pl.selvario.model.ModelNfcCar;

/**
 * Main activity showing the ticket list and the ticket details, and handling scanned NFC tags.
 */
public class MainScreenActivity extends NfcReaderWriterActivity implements TicketsFragment.TicketsFragmentListener,
		TicketInfoFragment.TicketInfoListener, StatisticFragment.StatisticFragmentListener,
		AssignEmployeeToCar.AssignEmployeeToCarCallback, Printer.PrinterCallback, Printer.PrintCallback,
		MarkCarAsWillComeback.MarkCarAsWillComeBackCallback,
		AssignEmployeeForCheckInFragment.AssignEmployeeForCheckInListener, CarReady.CarReadyCallback,
		CarRegistration.CarRegistrationCallback, DismissCarMessage.DismissCarMessagesCallback,
		GetEmployeeStatsFromCheckin.GetEmployeeStatsFromCheckinCallback,
		KeyChainActionDialogFragment.OnKeyChainActionListener, AssignBaggageEmployee.AssignBaggageEmployeeCallback {

	private static final String TAG = MainScreenActivity.class.getSimpleName();	
	/**
	 * When true, showing an arrival dialog also clears the car details and hides the ticket
	 * drawer.
	 */
	public static boolean smartphone = false;
	/**
	 * A fragment containing a list of parking tickets
	 */
	public TicketsFragment ticketsFragment;
	/**
	 * A fragment containing detailed information about a car vehicle
	 */
	public TicketInfoFragment carInfoFragment;
	
	public static CarData selectedCar = null;
	private Vibrator v;
	
	public static NewArrivalDialogFragment newArrivalDialogFragment;


	/**
	 * Handles only the first record of the first NDEF message and dispatches on its TNF and, for
	 * text records, on the text prefix.
	 */
	@Override
	protected void readRawNdefMessages(NdefMessage[] ndefMessages) {

		NdefRecord[] records;
		// Looked up on every scan, so the field holds null when no dialog is added under that tag.
		newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager()
				.findFragmentByTag(NewArrivalDialogFragment.TAG);

		if (ndefMessages.length > 0 && ndefMessages[0] != null && ndefMessages[0].getRecords().length > 0 && ndefMessages[0].getRecords()[0] != null) {
			records = ndefMessages[0].getRecords();
			if (records.length > 0) {
				byte[] payload = records[0].getPayload();

				// Either the try or the catch below overwrites this value, so -1 never reaches the
				// key lookup.
				int keyId = -1;//prevent error here
				try {
					// The first byte of the record ID is read as a signed byte. An empty ID
					// throws, and the catch falls back to the last index of Config.vipKey.
					keyId = ByteBuffer.wrap(records[0].getId()).get();
					Log.v(TAG, "KeyId:" + keyId);
				} catch (Exception e3) {
					e3.printStackTrace();
					// If keyId is incorrect then default to the last vipKey.
					keyId = Config.vipKey.length - 1;
					Log.v(TAG, "Caught KeyId:" + keyId);
				}
				

				// Only well-known, unknown and empty records go on. An empty record matches no
				// branch below, so it ends without action.
				if (records[0].getTnf() != NdefRecord.TNF_WELL_KNOWN
						&& records[0].getTnf() != NdefRecord.TNF_UNKNOWN
						&& records[0].getTnf() != NdefRecord.TNF_EMPTY) {
					// Unsupported record type.
					ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker), 0).show();
					return;
				}

				Long nfcTag = new Long(0);
				ModelNfcCar modelNfcCar = null;

				if (records[0].getTnf() == NdefRecord.TNF_WELL_KNOWN
						&& Arrays.equals(records[0].getType(), NdefRecord.RTD_TEXT)) {

					/*
					 * payload[0] contains the "Status Byte Encodings" field, per the NFC Forum "Text Record Type Definition" section 3.2.1. bit7 is the Text encoding field. if (Bit_7 == 0): The text is encoded in UTF-8 if (Bit_7 == 1): The text is encoded in UTF16 Bit_6 is reserved for future use and must be set to zero. Bits 5 to 0 are the length of the IANA language code.
					 */
					String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
					int languageCodeLength = payload[0] & 0077;
					try {
						// The text starts after the status byte and the language code.
						String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
						if ((text.startsWith("TEZKT")) && (CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.getId())) {

							// replace removes every occurrence of "TEZKT", not only the leading
							// one.
							String ticketId = text.replace("TEZKT", "");

							CarData car = CompanyData.getCarByTicket(ticketId);

							// An open arrival dialog takes the scanned ticket instead of opening
							// the matching car.
							if (newArrivalDialogFragment != null) {

								closeSearch();

								text = Integer.valueOf(text.replace("TEZKT", "")).toString();

								// When virtual car mode is on, only a type 0 dialog takes the
								// ticket, after leaving virtual mode. When virtual mode is on with
								// any other type, the scan is ignored.
								if (newArrivalDialogFragment.virtualCarMode == VirtualCarMode.ENABLED_ON && newArrivalDialogFragment.type == 0) {
									newArrivalDialogFragment.disableVirtualCarMode();
									newArrivalDialogFragment.fillNfcTicket(text);
									newArrivalDialogFragment.reparkCheck(ticketId);
								} else {
									if (newArrivalDialogFragment.virtualCarMode != VirtualCarMode.ENABLED_ON) {
										newArrivalDialogFragment.fillNfcTicket(text);
										newArrivalDialogFragment.reparkCheck(ticketId);
									}
								}

							} else if (car != null && !car.getvALDictCarStatusId().equals("32")) {

								
								// Parsing and re-printing drops leading zeros. For example,
								// "000123" becomes "123", which is the form the search matches.
								ticketId = String.valueOf(Integer.parseInt(ticketId)); //cutting 0 from the start

								car.setLastActionTime(DateUtils.getCurrentServerTimeMillis());
								// The search is set before executeSearch so the list shows the
								// scanned car.
								Config.fromTezCardScan = true;
								CompanyData.setSearchString(ticketId);
								CompanyData.setSearchType(SearchType.PHONE_TICKET);
								CompanyData.setSearchService((byte) 0);
								CompanyData.setSearchOnlyPaid(false);
								executeSearch();

								selectedCar = car;
								// A car in ticket state 0 is handled as a ticket press. Otherwise
								// the key tag config runs only while its action is not yet done.
								if (selectedCar.ticketState == 0) {
									onTicketPressed(selectedCar, false);
								} else if (!car.isKeyTagActionDone()) {
									processNFCTagConfig(car);
								}


								// Reuse the details pane from the layout if there is one.
								// Otherwise add a details fragment over the hidden ticket list.
								if (carInfoFragment == null) {
									carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
								}
								if (carInfoFragment != null) {
									carInfoFragment.openCarData(car);
								} else {
									try {
										carInfoFragment = new TicketInfoFragment(car);
										FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

										transaction.hide(ticketsFragment);

										// Add this fragment to the 'fragment_container'
										transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);

										// Back stack entry so that Back restores the ticket list.
										transaction.addToBackStack(null);
										// Commit the transaction
										transaction.commit();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							} else {
								boolean bellmanVirtualCar;
								// A car with status "32" opens the arrival dialog in bellman
								// virtual car mode, not the car details.
								if (car != null && car.getvALDictCarStatusId().equals("32")) {
									bellmanVirtualCar = true;
								} else {
									bellmanVirtualCar = false;
								}
								newArrivalDialogFragment = new NewArrivalDialogFragment(text.replace("TEZKT", ""), bellmanVirtualCar);
								if (bellmanVirtualCar == true) {
									try {
										closeSearch();
										// Both paths show the dialog. On a smartphone the car
										// details are cleared and the drawer hidden first.
										if(!smartphone) {
											newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
										} else {
											if (smartphone && carInfoFragment != null) {
												carInfoFragment.noCarSelected();
												ticketsFragment.hideDrawer();
											}
											newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
										}

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									showArrivalOrCustomerArrivalScreen(text.replace("TEZKT", ""), null);
								}
							}
							return;
						} else {
							if ((text.startsWith("TEZKT")) && (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId())) {
								showNotForBellmanPopup();
								return;
							} else {
								if ((text.startsWith("TEZKC"))) { //Key chain RTD
									Log.v(TAG, "KEY CHAIN");

									String keyChainId = text.replace("TEZKC", "");

									// Key chain ids must be 1 to 5 characters after the prefix.
									// Any other length is ignored.
									if (keyChainId.length() <= 5 && keyChainId.length() > 0) {
										PGATezTicketFlow(text);
									}
									return;
								} else {
									if ((text.startsWith("TEZTICKET"))) { //Car ticket RTD
										Log.v(TAG, "TEZ TICKET: " + text);
										PGATezTicketFlow(text);

										return;
									} else {
										// A 12-character text is "TEZ" plus 9 digits. For example,
										// "TEZ123456789" gives 123456789, which passes the 9-digit
										// check further down. TEZKT, TEZKC and TEZTICKET are
										// tested before this branch because they share the TEZ
										// prefix.
										if (text.length() == 12 && text.startsWith("TEZ")) {
											nfcTag = Long.parseLong(text.replace("TEZ", ""));
										} else {
											if ((text.startsWith("TEZBT"))) {//Baggage tag

												// Baggage tags are accepted only with the bellman
												// module enabled, and only for a bellman or a valet
												// with the bellman role.
												if(!(CompanyData.isBellmanModuleEnabled() && (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() || CompanyData.isValetWithBellmanRoleEnabled()))) {
													return;
												}
												// Only "TEZ" is removed, so the tag keeps its "BT"
												// prefix. For example, "TEZBT0042" becomes "BT0042".
												String baggageTag = text.replace("TEZ", "");
												if (newArrivalDialogFragment != null) {
													closeSearch();
													newArrivalDialogFragment.addBaggageByNfcTag(baggageTag);
												} else {
													CarData car = CompanyData.getCarByBaggageTag(baggageTag);

													if (car != null) {
														CompanyData.setSearchString(baggageTag);
														CompanyData.setSearchType(SearchType.BAGGAGE_TAG);
														CompanyData.setSearchService((byte) 0);
														CompanyData.setSearchOnlyPaid(false);
														executeSearch();

														selectedCar = car;


														if (carInfoFragment == null) {
															carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
														}
														if (carInfoFragment != null) {
															carInfoFragment.openCarData(car);
														} else {
															try {
																carInfoFragment = new TicketInfoFragment(car);
																FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

																transaction.hide(ticketsFragment);

																// Add this fragment to the 'fragment_container'
																transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);

																transaction.addToBackStack(null);
																// Commit the transaction
																transaction.commit();
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													} else {
														if (CompanyData.isBellmanModuleEnabled()) {
															newArrivalDialogFragment = new NewArrivalDialogFragment(baggageTag, CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() ? VirtualCarMode.ENABLED_ON : (CompanyData.isValetWithBellmanRoleEnabled() ? VirtualCarMode.ENABLED_ON : VirtualCarMode.DISABLED));
															try {
																closeSearch();
																if (!smartphone) {
																	newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
																} else {
																	if (smartphone && carInfoFragment != null) {
																		carInfoFragment.noCarSelected();
																		ticketsFragment.hideDrawer();
																	}
																	newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													}
												}
											} else {
												// With "TEZVIP" removed, the remaining 9 characters
												// start with 3. For example, "TEZVIP312345678" gives
												// "312345678". The digits check keeps Long.valueOf
												// from throwing.
												if (text.startsWith("TEZVIP3") && text.length() == 15) {
													String vip = text.replace("TEZVIP", "");
													long vipId = 0;

													if (TextUtils.isDigitsOnly(vip) ) {
														vipId = Long.valueOf(vip);

														Log.v(TAG, "VIP CARD: " + vipId);

														if (newArrivalDialogFragment != null) {

															closeSearch();
															newArrivalDialogFragment.vipCardRead(vipId);

														} else {

															CarData car = CompanyData.getCarByVipCardNumber(vipId);

															if (car != null) {
																CompanyData.setSearchString(vip);
																CompanyData.setSearchType(SearchType.VIP_CARD_NUMBER);
																CompanyData.setSearchService((byte) 0);
																CompanyData.setSearchOnlyPaid(false);
																executeSearch();

																selectedCar = car;

																if (carInfoFragment == null) {
																	carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
																}
																if (carInfoFragment != null) {
																	carInfoFragment.openCarData(car);
																} else {
																	try {
																		carInfoFragment = new TicketInfoFragment(car);
																		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

																		transaction.hide(ticketsFragment);

																		// Add this fragment to the 'fragment_container'
																		transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);

																		transaction.addToBackStack(null);
																		// Commit the transaction
																		transaction.commit();
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																}
															} else {
																newArrivalDialogFragment = new NewArrivalDialogFragment(vipId);
																try {
																	closeSearch();
																	if (!smartphone) {
																		newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
																	} else {
																		if (smartphone && carInfoFragment != null) {
																			carInfoFragment.noCarSelected();
																			ticketsFragment.hideDrawer();
																		}
																		newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
																	}
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}
				} else if (records[0].getTnf() == NdefRecord.TNF_UNKNOWN) {
					try {
						// The first three payload bytes are skipped before decoding with the key
						// at keyId. If anything throws, nfcTag stays 0 and modelNfcCar stays null,
						// so the tag check at the end does nothing.
						modelNfcCar = ModelNfcCar.parseEncodedBytes(Arrays.copyOfRange(payload, 3, payload.length), Config.vipKey[keyId]);
						nfcTag = modelNfcCar.getNfcTag();
						Log.v(TAG, "nfctag tnf_unknown:" + modelNfcCar.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (records[0].getTnf() == NdefRecord.TNF_WELL_KNOWN) {
					String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
					int languageCodeLength = payload[0] & 0077;
					try {
						String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
						if (text.startsWith("TEZKC")) { //KEYCHAIN or TICKET RTD

							// A 9- or 10-character text goes to the ticket flow. Any other length
							// is handled as an encoded key chain, which bellmen may not use.
							if(text.length() == 9 || text.length() == 10){

								text.replace("TEZKC", "");
								PGATezTicketFlow(text);

								return;
							} else if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
								showNotForBellmanPopup();
								return;
							} else {

								//This is key chain
								final byte[] payloadNew = Arrays.copyOfRange(payload, 8, payload.length);
								// Only the bytes from index 8 onward are decoded. Here keyId
								// itself is passed, not the key from Config.vipKey.
								final ModelKeyChain keyChain = ModelKeyChain.parseEncodedBytes(payloadNew, keyId);

								Log.v(TAG, "KEY CHAIN " + keyChain.toString());
								Log.v(TAG, "KEY " + text);

								CarData car = CompanyData.getCarByNfcTag(new Long(keyChain.getNfcTag()));

								if (car != null) {

									// With an arrival dialog open, a scan of a known car's key
									// chain is ignored.
									if (newArrivalDialogFragment != null) return;

									car.setLastActionTime(DateUtils.getCurrentServerTimeMillis());
									Config.fromTezCardScan = true;
									CompanyData.setSearchString(car.getCellPhoneNo());
									CompanyData.setSearchType(SearchType.PHONE_TICKET);
									CompanyData.setSearchService((byte) 0);
									CompanyData.setSearchOnlyPaid(false);
									executeSearch();

									selectedCar = car;
									if (selectedCar.ticketState == 0) {
										onTicketPressed(selectedCar, false);
									} else if (!car.isKeyTagActionDone()) {
										processNFCTagConfig(car);
									}


									if (carInfoFragment == null) {
										carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
									}
									if (carInfoFragment != null) {
										carInfoFragment.openCarData(car);
									} else {
										try {
											carInfoFragment = new TicketInfoFragment(car);
											FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

											transaction.hide(ticketsFragment);

											// Add this fragment to the 'fragment_container'
											transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);

											transaction.addToBackStack(null);
											// Commit the transaction
											transaction.commit();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

								} else {

									// A new dialog is made only if none exists or the existing one
									// is not visible. A visible dialog keeps its state.
									if (newArrivalDialogFragment == null) {
										newArrivalDialogFragment = new NewArrivalDialogFragment(keyChain, 0);
										Log.v(TAG, "show arrival dialog " + newArrivalDialogFragment);
										try {
											closeSearch();
											if (!smartphone) {
												Log.v(TAG, "show arrival dialog " + newArrivalDialogFragment);
												newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
											} else {
												if (smartphone && carInfoFragment != null) {
													carInfoFragment.noCarSelected();
													ticketsFragment.hideDrawer();
												}
												newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if (!newArrivalDialogFragment.isVisible()) {
										newArrivalDialogFragment = new NewArrivalDialogFragment(keyChain, 0);
										try {
											closeSearch();
											if (!smartphone) {
												newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
											} else {
												if (smartphone && carInfoFragment != null) {
													carInfoFragment.noCarSelected();
													ticketsFragment.hideDrawer();
												}
												newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								return;
							}
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}


				// The threshold is the smallest 9-digit number. An empty record, a failed decode
				// or an unmatched text all leave nfcTag at 0, so they end here with no action.
				if (nfcTag >= 100000000) {
					if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
						showNotForBellmanPopup();
						return;
					}

					// An open type 0 dialog receives the tag, and MODE is set only after
					// openNfcDialog.
					if (newArrivalDialogFragment != null && newArrivalDialogFragment.type == 0) {
						closeSearch();
						newArrivalDialogFragment.openNfcDialog(nfcTag, modelNfcCar);
						NewArrivalDialogFragment.MODE = 3;
					} else {

						if (newArrivalDialogFragment == null || newArrivalDialogFragment.type == 0) {

							if (newArrivalDialogFragment != null && newArrivalDialogFragment.type != 0) return;

							CarData car = CompanyData.getCarByNfcTag(nfcTag);

							if (car != null) {
								Config.fromTezCardScan = true;
								CompanyData.setSearchString(car.getCellPhoneNo());
								CompanyData.setSearchType(SearchType.PHONE_TICKET);
								CompanyData.setSearchService((byte) 0);
								CompanyData.setSearchOnlyPaid(false);
								executeSearch();


								car.setLastActionTime(DateUtils.getCurrentServerTimeMillis());


								selectedCar = car;


								if (carInfoFragment == null) {
									carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
								}
								if (carInfoFragment != null) {
									carInfoFragment.openCarData(car);
								} else {
									try {
										carInfoFragment = new TicketInfoFragment(car);
										FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

										transaction.hide(ticketsFragment);

										// Add this fragment to the 'fragment_container'
										transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);

										transaction.addToBackStack(null);
										// Commit the transaction
										transaction.commit();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								// A registration dialog opens only for a decoded encrypted record
								// and only when no dialog exists. A plain text tag for an unknown
								// car does nothing.
								if (modelNfcCar != null && newArrivalDialogFragment == null) {
									newArrivalDialogFragment = new NewArrivalDialogFragment(modelNfcCar);
									try {
										closeSearch();
										if (!smartphone) {
											newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
										} else {
											if (smartphone && carInfoFragment != null) {
												carInfoFragment.noCarSelected();
												ticketsFragment.hideDrawer();
											}
											newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
							}
						}

					}
				}
			}
		}

	}

}
