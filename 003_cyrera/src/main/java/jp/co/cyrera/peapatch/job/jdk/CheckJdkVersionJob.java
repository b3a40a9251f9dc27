/*
 * Checks that the running JVM reports a java.class.version of at least 52, the class-file version
 * of Java 8, and returns the success step, or "ABORT" after printing and logging the reported
 * version.
 */
package jp.co.cyrera.peapatch.job.jdk;

import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

public class CheckJdkVersionJob extends AbstractCommonJob {

  private static double CLASS_VERSION_8 = 52;
  /**
   * Read once when the class loads; System.getProperty yields null if the property is absent.
   */
  private static String JAVA_CLASS_VERSION = System.getProperty("java.class.version");

  public CheckJdkVersionJob(String success) {
    super(success);
  }

  @Override
  public String execute(IInput input, IDisplay display, PeapatchContext context) {

    final boolean validate = validateClassVersion();

    if (!validate) {
      display.print(I18NUtils.i18n("jdk_is_incorrect_with_symbol"));
      display.print(I18NUtils.i18n("java8_or_higher_is_required", System.getProperty("java.specification.version")));

      log(context, Level.WARNING, "java.class.version is [{0}]", JAVA_CLASS_VERSION);
      return "ABORT";
    }

    return success;
  }

  /**
   * バージョン(52以上)かどうかの判定
   */
  private boolean validateClassVersion() {

    if (StringUtils.isNotEmpty(JAVA_CLASS_VERSION)) {
      try {
        // For example "52.0" parses to 52.0 and passes while "51.0" fails; a null, empty or
        // unparseable value also fails.
        return Double.valueOf(JAVA_CLASS_VERSION) >= CLASS_VERSION_8;
      } catch (NumberFormatException e) {
        return false;
      }
    } else {
      return false;
    }
  }
}
