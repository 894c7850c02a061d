/*
 * Lists the search criteria a search screen can offer, each giving its label from string
 * resources, a code and an input type of "Numeric" or "Alphanumeric". getSearchTypeByText maps a
 * displayed label back to its constant, and ADDITIONAL_FIELD is the fallback for any label that
 * matches none.
 */
package k2m.koli.utils;

import android.content.Context;

import k2m.koli.CompanyData;
import k2m.koli.R;

public enum SearchType {
	PHONE_TICKET {
		@Override
		public String getText(Context context) {
			return context.getString(R.string.search_phone_ticket);
		}

		@Override
		public int getCode() {
			return 0;
		}

		@Override
		public String getInputType() {
			return "Numeric";
		}
	},
	/**
	 * The label depends on two company settings: TezTicket in use with VTicket not enabled (flag
	 * not 1) gives the tezcard label; TezTicket unused with the flag at 1 gives the vticket label;
	 * both on or both off give the combined label.
	 */
	VTICKET_TEZCARD {
		@Override
		public String getText(Context context) {
			if (CompanyData.isTezTicketInUse() && CompanyData.getIsVTicketEnabled() != 1) {
				return context.getString(R.string.search_tezcard);
			}
			else if (!CompanyData.isTezTicketInUse() && CompanyData.getIsVTicketEnabled() == 1) {
				return context.getString(R.string.search_vticket);
			}
			else {
				return context.getString(R.string.search_vticket_tezcard);
			}
		}

		@Override
		public int getCode() {
			// Every constant returns 0 here.
			return 0;
		}

		@Override
		public String getInputType() {
			return "Alphanumeric";
		}
	},
	NAME {
		@Override
		public String getText(Context context) {
			return context.getString(R.string.search_name);
		}

		@Override
		public int getCode() {
			return 0;
		}

		@Override
		public String getInputType() {
			return "Alphanumeric";
		}
	},
	PLATE {
		@Override
		public String getText(Context context) {
			return context.getString(R.string.search_plate);
		}

		@Override
		public int getCode() {
			return 0;
		}

		@Override
		public String getInputType() {
			return "Alphanumeric";
		}
	},
	ROOM_NUMBER {
		@Override
		public String getText(Context context) {
			return context.getString(R.string.search_room_number);
		}

		@Override
		public int getCode() {
			return 0;
		}

		@Override
		public String getInputType() {
			return "Alphanumeric";
		}
	},
	BAGGAGE_TAG {
		@Override
		public String getText(Context context) {
			return context.getString(R.string.baggage);
		}

		@Override
		public int getCode() {
			return 0;
		}

		@Override
		public String getInputType() {
			return "Numeric";
		}
	},
	VIP_CARD_NUMBER {
		@Override
		public String getText(Context context) {
			return context.getString(R.string.vip_card_number);
		}

		@Override
		public int getCode() {
			return 0;
		}

		@Override
		public String getInputType() {
			return "Numeric";
		}
	},
	ADDITIONAL_FIELD {
		@Override
		public String getText(Context context) {
			// Null text means this constant never matches in getSearchTypeByText and is returned
			// only as the fallback.
			return null;
		}

		@Override
		public int getCode() {
			return 0;
		}

		@Override
		public String getInputType() {
			return null;
		}
	};

	public abstract String getText(Context context);
	public abstract int getCode();
	public abstract String getInputType();
	
	/**
	 * Compares against each constant's label in declaration order and returns the first match, so
	 * labels are resolved with the current company settings and context language.
	 */
	public static SearchType getSearchTypeByText(String text, Context context) {
		SearchType[] values = SearchType.values();
		for (SearchType type : values) {
			if (type.getText(context) != null && type.getText(context).equals(text)) {
				return type;
			}
		}
		return ADDITIONAL_FIELD;
	}
}
