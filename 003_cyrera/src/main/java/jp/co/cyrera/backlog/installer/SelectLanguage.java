package jp.co.cyrera.backlog.installer;

import java.util.Locale;
import java.util.Scanner;

import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.PropertiesUtils;

public class SelectLanguage {

    /**
     * Prompts on standard input unless the given file loads as properties. In that case the locale
     * is left unchanged.
     */
    public static void run(String filePath) {
        if (isAutomaticInteractive(filePath))
            return;

        try {
            Scanner scanner = new Scanner(System.in);
            System.out.print("Select Language\n\n");
            System.out.print("1. English\n");
            System.out.print("2. 日本語\n");

            String line;
            // Input must be exactly 1 or 2, with no trimming. Scanner.nextLine throws instead of
            // returning null when input ends, so closed input lands in the catch and exits with
            // -1.
            while ((line = scanner.nextLine()) != null) {
                if (line.equals("1")) {
                    I18NUtils.reload(Locale.ENGLISH);
                    break;
                }

                if (line.equals("2")) {
                    I18NUtils.reload(Locale.JAPANESE);
                    break;
                }

                System.out.print("\n<!> Select Language, Please enter 1 or 2.\n");
                System.out.print("1. English\n");
                System.out.print("2. 日本語\n");
            }
        } catch (Exception e) {
            e.getStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Any exception while loading counts as having no file.
     */
    private static boolean isAutomaticInteractive(String filePath) {
        try {
            PropertiesUtils.load(filePath);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
