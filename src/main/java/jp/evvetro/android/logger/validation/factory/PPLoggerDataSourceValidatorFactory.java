/*
 * Builds a string validator for a single data-source value, tagged with the SDK input exception's
 * class name. It accepts null or any run of lowercase ASCII letters and underscores; its error-log
 * hook does nothing.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerSDKInputException;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerStringValidator;

public class PPLoggerDataSourceValidatorFactory extends PPLoggerAbstValidatorFactory {

  @Override
  public PPLoggerAbstDataValidator validator() {

    PPLoggerStringValidator validator = new PPLoggerStringValidator(PPLoggerSDKInputException.class.getName());
    // nullを許可します。
    validator.setNullable(true);
    // Because of "*" the pattern also matches the empty string; "wifi_scan" matches, while "Wifi"
    // and "gps|wifi" do not.
    validator.setStringPattern("^[a-z_]*$");

    return validator;
  }

  @Override
  public void logGenerator(Context context, PPLoggerException ppLoggerException) {}
}
