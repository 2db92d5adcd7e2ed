/*
 * Builds a configuration object from a string-keyed field map; if the timeout value fails to parse
 * as an integer, that exception is swallowed.
 */
package app.eft;

import java.util.Map;

public class ConfigParser
{
     ConfigParser(Map<String, String> f)
     {
          try
          {
               Integer.parseInt(f.get(MessageField.Timeout.getValue()));
          }
          catch (Exception e) {}

          ParamField pf;

          pf = ParamField.MERCHANT_RECEIPT_DATA;
          if (f.containsKey(pf.getName()))
          {
               f.get(pf.getName());
          }
     }
}
