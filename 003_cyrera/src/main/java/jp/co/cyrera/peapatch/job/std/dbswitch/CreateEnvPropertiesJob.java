/*
 * Rewrites the deployed application's env.properties from context values. The current file is read
 * and passed through the inherited writeEnv into a temporary file. The original is then renamed
 * with a timestamp suffix, and the temporary file is moved into its place. If creating or writing
 * the temporary file fails, the job returns ABORT before either move, so the original stays
 * untouched.
 */
package jp.co.cyrera.peapatch.job.std.dbswitch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.war.GenerateWarJob;
import jp.co.cyrera.peapatch.util.DateUtils;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;

/**
 * 一時的なenv.propertiesを作成し、元のファイルを退避した上で置き換える
 * 
 */
public class CreateEnvPropertiesJob extends GenerateWarJob {

    public CreateEnvPropertiesJob(String success) {
        super(success);
    }

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {
        String envPropertiesPath = context.get("backlog_path") + "/backlog/WEB-INF/classes/env.properties";
        File orgEnvProperties = new File(envPropertiesPath);
        File dstEnvProperties;

        try {
            // The temporary file lives in the JVM's default temporary directory until it is moved
            // over the original.
            dstEnvProperties = File.createTempFile("env", ".properties");
        } catch (Exception e) {
            log(context, Level.WARNING, I18NUtils.i18n("unable_to_create_env_properties_file"), e);
            return "ABORT";
        }

        try (InputStream inputStream = new FileInputStream(orgEnvProperties);
                OutputStream outputStream = new FileOutputStream(dstEnvProperties)) {
            writeEnv(inputStream, outputStream, context);
        } catch (Exception e) {
            log(context, Level.WARNING, I18NUtils.i18n("unable_to_create_env_properties_file"), e);
            return "ABORT";
        }

        // The backup keeps the original under the name env.properties_yyyyMMddHHmmss before the
        // new file takes its path.
        FileUtils.move(orgEnvProperties,
                new File(envPropertiesPath + "_" + DateUtils.format(new Date(), "yyyyMMddHHmmss")));
        FileUtils.move(dstEnvProperties, orgEnvProperties);

        return this.success;
    }

}
