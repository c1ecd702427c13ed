/*
 * Builds a string validator for a list of data sources, tagged with the SDK input exception's
 * class name. It accepts null or lowercase letters, underscores and "|" separators; its error-log
 * hook does nothing.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerSDKInputException;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerStringValidator;

public class PPLoggerDataSourcesValidatorFactory extends PPLoggerAbstValidatorFactory {

  @Override
  public PPLoggerAbstDataValidator validator() {

    PPLoggerStringValidator validator = new PPLoggerStringValidator(PPLoggerSDKInputException.class.getName());
    // nullを許可します。
    validator.setNullable(true);
    // Adding "|" to the class lets "gps|wifi" match. Empty segments such as "|gps||" and the empty
    // string also match, since the pattern does not check the separator's placement.
    validator.setStringPattern("^[a-z_|]*$");

    return validator;
  }

  @Override
  public void logGenerator(Context context, PPLoggerException ppLoggerException) {}
}
