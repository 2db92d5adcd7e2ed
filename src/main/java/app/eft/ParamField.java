/*
 * Lists the fields used in device messages, each carrying a lookup name, a declared length, a
 * character type and a flag marking it as a length field. The entries with a zero length are
 * free-size data, and most are declared directly after a flagged length entry, for example
 * TRANSACTION_ID_LENGTH followed by TRANSACTION_ID. A static map indexes every field by its lookup
 * name, which can differ from the constant name: CURRENCY_CODE is keyed as "Currency". getLength
 * turns the declared length into a byte count by halving it for numeric fields.
 */
package app.eft;

import java.util.HashMap;
import java.util.Map;

enum ParamField
{
     COMM_BUFFER_SIZE("COMM_BUFFER_SIZE", 2, CharacterType.BINARY, false),
     SERIAL_NUMBER("SERIAL_NUMBER", 12, CharacterType.NUMERIC, false),
     PUBLIC_KEY_VER("PUBLIC_KEY_VER", 4, CharacterType.NUMERIC, false),
     EMV_PARAM_VER("EMV_PARAM_VER", 4, CharacterType.NUMERIC, false),
     GENERAL_PARAM_VER("GENERAL_PARAM_VER", 4, CharacterType.NUMERIC, false),
     MANUFACTURER_CODE("MANUFACTURER_CODE", 2, CharacterType.NUMERIC, false),
     MODEL_CODE("MODEL_CODE", 2, CharacterType.NUMERIC, false),
     APPLICATION_NAME("APPLICATION_NAME", 8, CharacterType.ALPHA, false),
     APPLICATION_VERSION("APPLICATION_VERSION", 4, CharacterType.NUMERIC, false),
     EFT_DETAIL_DATA_LENGTH("EFT_DETAIL_DATA_LENGTH", 4, CharacterType.BINARY, true),
     EFT_DETAIL_DATA("EFT_DETAIL_DATA", 0, CharacterType.ALPHA, false),
     /**
      * The name passed here, "Currency", is the key stored in byName, not the constant name
      * CURRENCY_CODE.
      */
     CURRENCY_CODE("Currency", 4, CharacterType.NUMERIC, false),
     TRANS_AMOUNT("Amount", 4, CharacterType.BINARY, false),
     CARD_PRESENT("CardholderPresent", 1, CharacterType.BINARY, false),
     ORIG_TRANS_ID_LENGTH("ORIG_TRANS_ID_LENGTH", 1, CharacterType.BINARY, true),
     ORIG_TRANS_ID("OriginalTransactionID", 0, CharacterType.ALPHA, false),
     XML_DATA_LENGTH("XML_DATA_LENGTH", 4, CharacterType.BINARY, true),
     XML_DATA("XML_DATA", 0, CharacterType.ALPHA, false),     
     FINANCIAL_STATUS("FinancialStatus", 1, CharacterType.BINARY, false),
     AUTHORISED_AMOUNT("AuthorisedAmount", 4, CharacterType.BINARY, false),     
     TRANSACTION_ID_LENGTH("TRANSACTION_ID_LENGTH", 1, CharacterType.BINARY, true),
     TRANSACTION_ID("TransactionID", 0, CharacterType.ALPHA, false),     
     MERCHANT_RECEIPT_LENGTH("MERCHANT_RECEIPT_LENGTH", 2, CharacterType.BINARY, true),
     MERCHANT_RECEIPT_DATA("MerchantReceipt", 0, CharacterType.ALPHA, false),
     CUSTOMER_RECEIPT_LENGTH("CUSTOMER_RECEIPT_LENGTH", 2, CharacterType.BINARY, true),
     CUSTOMER_RECEIPT_DATA("CustomerReceipt", 0, CharacterType.ALPHA, false),           
     REMOTE_ADD_LENGTH("REMOTE_ADD_LENGTH", 1, CharacterType.BINARY, true),
     REMOTE_ADD("REMOTE_ADD", 0, CharacterType.ALPHA, false),
     REMOTE_PORT("REMOTE_PORT", 2, CharacterType.BINARY, false),
     TIMEOUT("TIMEOUT", 2, CharacterType.BINARY, false),
     /**
      * DATA_LENGTH_2 and DATA_LENGTH_4 share the name "DATA_LENGTH", so only the one loaded later,
      * DATA_LENGTH_4, is reachable through byName.
      */
     DATA_LENGTH_2("DATA_LENGTH", 2, CharacterType.BINARY, true),
     DATA_LENGTH_4("DATA_LENGTH", 4, CharacterType.BINARY, true),
     DATA("DATA", 0, CharacterType.BINARY, false),  
     RANDOM_NUMBER_LENGTH("RANDOM_NUMBER_LENGTH", 2, CharacterType.BINARY, true),
     RANDOM_NUMBER_DATA("RANDOM_NUMBER_DATA", 0, CharacterType.BINARY, false),
     Mx_INFO_LENGTH("Mx_INFO_LENGTH", 2, CharacterType.BINARY, true),
     Mx_INFO_DATA("Mx_INFO_DATA", 0, CharacterType.BINARY, false),
     Zx_INFO_LENGTH("Zx_INFO_LENGTH", 2, CharacterType.BINARY, true),
     Zx_INFO_DATA("Zx_INFO_DATA", 0, CharacterType.BINARY, false),
     LOG_LEVEL("LOG_LEVEL", 1, CharacterType.BINARY, false), 
     LOGGING_INFO_LENGTH("LOGGING_INFO_LENGTH", 4, CharacterType.BINARY, true),
     LOGGING_INFO("LOGGING_INFO", 0, CharacterType.ALPHA, false),
     COMMAND_PARAMETERS("COMMAND_PARAMETERS", 0, CharacterType.ALPHA, false),
     COMMAND_RESPONSE("COMMAND_RESPONSE", 0, CharacterType.ALPHA, false),     
     ;

     private final String name;
     private final int length;
     private final CharacterType type;
     private final boolean variableLength;
     /**
      * Declared before the static block, so the map already exists when that block fills it,
      * because enum statics are initialized in textual order after the constants.
      */
     private final static Map<String, ParamField> byName = new HashMap<String, ParamField>();

     ParamField(String name, int len, CharacterType type, boolean variableLength)
     {
          this.name     = name;
          this.length   = len;
          this.type     = type;
          this.variableLength = variableLength;
     }

     static
     {
          // values() returns the constants in declaration order, so a later constant with a
          // duplicate name replaces an earlier one in the map.
          for (ParamField pf : ParamField.values())
          {
               byName.put(pf.name, pf);
          }
     }

     public CharacterType getType()
     {
          return this.type;
     }

     // Numeric fields take two digits per byte
     public int getLength()
     {
          // A NUMERIC length counts digits, so SERIAL_NUMBER's 12 gives 6 bytes and
          // CURRENCY_CODE's 4 gives 2; an odd length would be rounded down by the integer
          // division.
          return this.type == CharacterType.NUMERIC ? this.length / 2 : this.length;
     }

     public String getName()
     {
          return this.name;
     }

     /**
      * True only for the entries named ..._LENGTH or DATA_LENGTH; the zero-length data fields
      * themselves return false.
      */
     public boolean isVariableLength()
     {
          return this.variableLength;
     }
}
