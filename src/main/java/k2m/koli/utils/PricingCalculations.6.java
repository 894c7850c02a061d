package k2m.koli.utils;
import java.util.ArrayList;
import java.util.Map;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelTax;

/**
 * Helper class used for getting the total value for payment for parking and services
 *
 */
public class PricingCalculations {

	/**
	 * Tax value of the parking amount, reduced by non-money payments and coupons.
	 * Returns 0 when the parking is paid in full by such a payment.
	 */
	public static int getParkingTaxValue(CarData carData, ModelPrice pricing) {
		int taxValue = 0;
		if (pricing != null && pricing.getTaxIds() != null && pricing.getTaxIds().size() != 0) {
			boolean hasTaxes = pricing.getTaxIds() != null && pricing.getTaxIds().size() > 0;
			if (!hasTaxes) {
				for (ModelAdditionalService service : carData.getAdditionalServices()) {
					if (service.getStatus() == 0 || service.getTaxIds() == null || service.getTaxIds().size() <= 0) {
						continue;
					}
					hasTaxes = true;
					break;
				}
			}
			if (!hasTaxes) {
				return 0;
			}
			int parkingAmount;
			int parkingTax;
			if (pricing != null) {
				double taxSum = 0.0;
				for (Long taxId : pricing.getTaxIds()) {
					if (taxId == null) {
						continue;
					}
					ModelTax tax = CompanyData.getTaxById(taxId);
					if (tax == null) {
						continue;
					}
					taxSum += tax.getTaxValue();
				}
				double divider = taxSum + 1.0;
				if (pricing.getTaxType() == 0) {
					parkingAmount = carData.getAllAmountParking();
					parkingTax = 0;
					for (Long taxId : pricing.getTaxIds()) {
						if (taxId == null) {
							continue;
						}
						ModelTax tax = CompanyData.getTaxById(taxId);
						if (tax == null) {
							continue;
						}
						parkingTax += (int) Math.round(parkingAmount * tax.getTaxValue());
					}
				} else {
					// tax is included in the amount
					int grossAmount = carData.getAllAmountParking();
					parkingAmount = grossAmount;
					parkingTax = 0;
					for (Long taxId : pricing.getTaxIds()) {
						if (taxId == null) {
							continue;
						}
						ModelTax tax = CompanyData.getTaxById(taxId);
						if (tax == null) {
							continue;
						}
						// Tax-inclusive amounts have each tax taken out of the gross separately
						// and rounded on its own. Example: gross 125 with taxes 0.2 and 0.05 gives
						// a divider of 1.25, tax parts 20 and 5, and a net parkingAmount of 100.
						int value = (int) Math.round(grossAmount / divider * tax.getTaxValue());
						parkingAmount -= value;
						parkingTax += value;
					}
				}
			} else {
				parkingAmount = 0;
				parkingTax = 0;
			}
			ArrayList<ModelPaymentTransaction> handledPayments = new ArrayList<>();
			ArrayList<ModelPaymentTransaction> nonMoneyPayments = new ArrayList<>();
			boolean servicesPaidInFull = false;
			int discountAmount = 0;
			for (ModelPaymentTransaction transaction : carData.getPaymentList()) {
				// Payments with no payment definition, and money payments, play no part in the tax
				// reduction.
				if (transaction.getPaymentDefinition() != null && !transaction.getPaymentDefinition().isMoneyPayment()) {
					nonMoneyPayments.add(transaction);
					if (transaction.getPaymentDefinition().getPaidInFull() == 1 && (transaction.getPaymentDefinition()
							.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES
							|| transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
						handledPayments.add(transaction);
					} else {
						// Anything that is not a paid-in-full service coupon is treated as a
						// partial discount. It either adds to discountAmount or is skipped.
						if (transaction.getCoupon() == null || transaction.getCoupon().isPaidInFull() != 1
								|| transaction.getCoupon().getDictPaymentAmountDiff()
								!= ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
							int amount;
							// For a cash-enabled definition the transaction amount counts as the
							// discount.
							if (transaction.getPaymentDefinition().getCashEnabled() == 1) {
								handledPayments.add(transaction);
								amount = transaction.getAmount();
							} else if (transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 0
									&& transaction.getCoupon().getDictPaymentAmountDiff()
									== ModelPayment.FullPaymentType.ALL) {
								handledPayments.add(transaction);
								amount = transaction.getCoupon().getDiscountValue();
							} else {
								if (transaction.getCoupon() != null
										|| transaction.getPaymentDefinition().getCashEnabled() != 0
										|| transaction.getAmount() <= 0) {
									continue;
								}
								handledPayments.add(transaction);
								amount = transaction.getAmount();
							}
							discountAmount += amount;
							continue;
						}
						// A paid-in-full service coupon covers the services but not the parking.
						handledPayments.add(transaction);
					}
					servicesPaidInFull = true;
				}
			}
			// Without non-money payments the tax computed from the pricing tax type is returned
			// unchanged.
			if (nonMoneyPayments.size() == 0) {
				return parkingTax;
			}
			int servicesNetAmount = 0;
			if (servicesPaidInFull) {
				for (ModelAdditionalService service : carData.getAdditionalServices()) {
					if (service.getStatus() == 0) {
						continue;
					}
					servicesNetAmount += service.getNetAmount(carData);
				}
			}
			// A discount is only spent on services when no paid-in-full service payment has
			// already covered them. Only the amount left over then reduces the parking.
			if (servicesNetAmount == 0) {
				// the discount first covers the active services
				for (ModelAdditionalService service : carData.getAdditionalServices()) {
					if (service.getStatus() == 0) {
						continue;
					}
					if (discountAmount <= 0) {
						break;
					}
					int netAmount = service.getNetAmount(carData);
					if (discountAmount >= netAmount) {
						discountAmount -= netAmount;
						continue;
					}
					// A service that costs more than the remaining discount uses up all of it, so
					// nothing is left for the parking.
					discountAmount = 0;
				}
			}
			// The parking is fully covered by the discount, so no tax is due on it.
			if (discountAmount > 0 && parkingAmount - discountAmount <= 0) {
				return 0;
			}
			boolean parkingPaidInFull = false;
			for (ModelPaymentTransaction transaction : nonMoneyPayments) {
				// Transactions already counted in the first loop are skipped, so the same discount
				// is never applied twice.
				if (!handledPayments.contains(transaction)) {
					if (transaction.getPaymentDefinition().getPaidInFull() == 1 && (transaction.getPaymentDefinition()
							.getFullPaymentType() == ModelPayment.FullPaymentType.ALL
							|| transaction.getPaymentDefinition().getFullPaymentType()
							== ModelPayment.FullPaymentType.PROMPT
							&& transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)
							|| transaction.getPaymentDefinition().getPaidInFull() == 1
							&& (transaction.getPaymentDefinition().getFullPaymentType()
							== ModelPayment.FullPaymentType.ONLY_PARKING || transaction.getPaymentDefinition()
							.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT
							&& transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)) {
						parkingPaidInFull = true;
					}
					ModelCoupon coupon = transaction.getCoupon();
					if (coupon != null) {
						if (coupon.isPaidInFull() == 1
								&& coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL
								|| coupon.isPaidInFull() == 1
								&& coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
							parkingPaidInFull = true;
							continue;
						}
						// Only a partial parking coupon not tied to an additional service adds its
						// discount value here.
						if (coupon.isPaidInFull() == 0 && coupon.getAddServiceId() == 0L
								&& coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
							discountAmount += coupon.getDiscountValue();
						}
					}
				}
			}
			if (parkingPaidInFull) {
				return 0;
			}
			if (discountAmount > 0 && parkingAmount - discountAmount <= 0) {
				return 0;
			}
			// From here the tax is always net times rate, whatever the pricing tax type, because
			// parkingAmount already holds the net amount. Example: net 100, discount 30, rate 0.2
			// gives round(70 * 0.2) = 14.
			int taxableAmount = parkingAmount - discountAmount;
			for (Long taxId : pricing.getTaxIds()) {
				if (taxId == null) {
					continue;
				}
				ModelTax tax = CompanyData.getTaxById(taxId);
				if (tax == null) {
					continue;
				}
				taxValue += (int) Math.round(taxableAmount * tax.getTaxValue());
			}
		}
		return taxValue;
	}

	/**
	 * Sets the transaction amount to the parking price under the previous pricing minus the price
	 * under the coupon's pricing, for the same stay, clamped at 0. Copies are priced, so carData
	 * keeps its pricing. The transaction must have a coupon.
	 */
	public static void calculateChangePriceCoupon(CarData carData, ModelPaymentTransaction paymentTransaction) {
		CarData carDataFinal = carData.copy();
		carDataFinal.setPricingId(paymentTransaction.getPreviousPricingId());
		CarData carDataInitial = carData.copy();
		carDataInitial.setPricingId(paymentTransaction.getCoupon().getPricingId());
		int amountFinal = getTotalAmountParkingWODiscounts(carDataFinal,
				carDataFinal.dateInUtcTimestamp, carDataFinal.dateOutUtcTimestamp);
				
		int amountInitial = getTotalAmountParkingWODiscounts(carDataInitial,
				carDataInitial.dateInUtcTimestamp, carDataInitial.dateOutUtcTimestamp);
		int realAmount = amountFinal - amountInitial;
		paymentTransaction.setAmount(realAmount < 0 ? 0 : realAmount );
	}

	/**
	 * Sets the transaction amount to the price drop caused by moving the entry time forward by the
	 * coupon's discount time. This changes dateIn and dateInUtcTimestamp on the passed carData
	 * itself.
	 */
	public static void calculateTimeCoupon(CarData carData, ModelPaymentTransaction paymentTransaction) {
		if(paymentTransaction == null || paymentTransaction.getCoupon() == null || carData == null){
			return;
		}
		int initialAmount = getTotalAmountParkingWODiscounts(carData, carData.dateInUtcTimestamp, carData.dateOutUtcTimestamp);
		long discountTime = paymentTransaction.getCoupon().getDiscountTime();
		carData.dateIn += discountTime;
		carData.dateInUtcTimestamp += discountTime;
		int newAmount = getTotalAmountParkingWODiscounts(carData, carData.dateInUtcTimestamp, carData.dateOutUtcTimestamp);
		paymentTransaction.setAmount(initialAmount - newAmount);
	}    

	/**
	 * Applies the transaction's coupon to the parking and services amounts. Returns {parking,
	 * services} still owed and sets the transaction amount to the part actually used. Without a
	 * coupon both amounts come back unchanged. Example: an ALL coupon of 50 with services 30 and
	 * parking 100 uses 30 on services and 20 on parking, returns {80, 0} and sets the amount to
	 * 50.
	 */
	public static int[] calculatePartialDiscount(ModelPaymentTransaction paymentTransaction, int parkingAmount, int servicesAmount) {
		int[] ret = new int[2];
		ret[0] = parkingAmount;
		ret[1] = servicesAmount;

		if (paymentTransaction != null && paymentTransaction.getCoupon() != null) {
			if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
				if(ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
					paymentTransaction.setAmount(ret[1]);
					ret[1] = 0;
				} else {
					paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
					ret[1] =  ret[1] - paymentTransaction.getCoupon().getDiscountValue();
				}				
			}  else if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
				if (ret[0] < paymentTransaction.getCoupon().getDiscountValue()) {
					paymentTransaction.setAmount(ret[0]);
					ret[0] = 0;
				} else {
					paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
					ret[0] =  ret[0] - paymentTransaction.getCoupon().getDiscountValue();
				}				
			} else if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
				if (ret[0] + ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
					paymentTransaction.setAmount(ret[0] + ret[1]);
					ret[0] = 0;
					ret[1] = 0;
				} else {
					// The ALL coupon covers services first and then applies any remainder to the
					// parking.
					if (ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
						int amount = ret[1];
						paymentTransaction.setAmount(ret[1]);
						ret[1] = 0;
						if (ret[0] < paymentTransaction.getCoupon().getDiscountValue() - amount) {
							amount += ret[0];
							ret[0] = 0;
							paymentTransaction.setAmount(amount);
						} else {	
							paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
							ret[0] =  ret[0] - (paymentTransaction.getCoupon().getDiscountValue() - amount);
						}
					} else {
						paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
						ret[1] = ret[1] - paymentTransaction.getCoupon().getDiscountValue();
					}
				}				
			}
		}
		return ret;
	}

	/**
	 * Same as the other overload, but a service coupon tied to one service only pays down that
	 * service's entry in additionalServiceUpdatedAmount. The map entry is updated in place.
	 * useServiceFirst decides which amount an ALL coupon reduces first.
	 */
	public static int[] calculatePartialDiscount(
			Map<Long, Integer> additionalServiceUpdatedAmount,
			ModelPaymentTransaction paymentTransaction,
			int parkingAmount, 
			int servicesAmount,
			boolean useServiceFirst) {

		int[] ret = new int[2];
		ret[0] = parkingAmount;
		ret[1] = servicesAmount;

		if (paymentTransaction != null && paymentTransaction.getCoupon() != null) {
			if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
				final long couponAddServiceId = paymentTransaction.getCoupon().getAddServiceId();
				if(couponAddServiceId > 0 && paymentTransaction.getCoupon().getDiscountValue() > 0){
					Integer amountServiceDebt = additionalServiceUpdatedAmount.get(couponAddServiceId);
					if(amountServiceDebt != null){
						if(amountServiceDebt <= paymentTransaction.getCoupon().getDiscountValue()){
							paymentTransaction.setAmount(amountServiceDebt);
							additionalServiceUpdatedAmount.put(couponAddServiceId, 0);
						}else{
							paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
							additionalServiceUpdatedAmount.put(couponAddServiceId, amountServiceDebt - paymentTransaction.getAmount());
						}
						
						// The amount already taken from the service debt is still capped by the
						// total services amount.
						if(ret[1] < paymentTransaction.getAmount()) {
							paymentTransaction.setAmount(ret[1]);
							ret[1] = 0;
						} else {
							ret[1] =  ret[1] - paymentTransaction.getAmount();
						}
					}else{
						paymentTransaction.setAmount(0);
					}
				}else{
					if(ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
						paymentTransaction.setAmount(ret[1]);
						ret[1] = 0;
					} else {
						paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
						ret[1] =  ret[1] - paymentTransaction.getCoupon().getDiscountValue();
					}
				}			
			}  else if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
				if (ret[0] < paymentTransaction.getCoupon().getDiscountValue()) {
					paymentTransaction.setAmount(ret[0]);
					ret[0] = 0;
				} else {
					paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
					ret[0] =  ret[0] - paymentTransaction.getCoupon().getDiscountValue();
				}				
			} else if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
				if (ret[0] + ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
					paymentTransaction.setAmount(ret[0] + ret[1]);
					ret[0] = 0;
					ret[1] = 0;
				} else {
					// Example with a coupon of 50, parking 40 and services 30. Services first
					// returns {20, 0}; parking first returns {0, 20}.
					if (useServiceFirst) {
						if (ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
							int amount = ret[1];
							paymentTransaction.setAmount(ret[1]);
							ret[1] = 0;
							if (ret[0] < paymentTransaction.getCoupon().getDiscountValue() - amount) {
								amount += ret[0];
								ret[0] = 0;
								paymentTransaction.setAmount(amount);
							} else {	
								paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
								ret[0] =  ret[0] - (paymentTransaction.getCoupon().getDiscountValue() - amount);
							}
						} else {
							paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
							ret[1] = ret[1] - paymentTransaction.getCoupon().getDiscountValue();
						}
					} else {
						if (ret[0] < paymentTransaction.getCoupon().getDiscountValue()) {
							int amount = ret[0];
							paymentTransaction.setAmount(ret[0]);
							ret[0] = 0;
							if (ret[1] < paymentTransaction.getCoupon().getDiscountValue() - amount) {
								amount += ret[1];
								ret[1] = 0;
								paymentTransaction.setAmount(amount);
							} else {	
								paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
								ret[1] =  ret[1] - (paymentTransaction.getCoupon().getDiscountValue() - amount);
							}
						} else {
							paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
							ret[0] = ret[0] - paymentTransaction.getCoupon().getDiscountValue();
						}
					}
				}				
			}
		}
		return ret;
	}
}
