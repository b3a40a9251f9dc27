/*
 * Runs one tool's jobs starting from the START key. It sets up file logging, fills a shared
 * context from the system properties and from a properties resource named after the factory class,
 * then keeps asking the factory for the job under the last returned key. Input is read from
 * standard input and output is written to standard output, and both are also logged. At the end,
 * jobs that ran are destroyed in reverse order, and the process exits with status 1 if ABORTED is
 * in the context.
 */
package jp.co.cyrera.peapatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class PeaPatch {

	public static final String START = "START";
	public static final String ABORT = "ABORT";
	public static final String VERSION = "peapatch.version";
	public static final String LOGGER = "logger";
	public static final String POSTPROCESSOR = "postprocessor";
	public static final String PREVIOUS = "previous";
	public static final String ABORTED = "aborted";

	/**
	 * Each executed job is appended once per execution, so a job that ran several times is
	 * destroyed that many times; jobs can reach the list through POSTPROCESSOR in the context.
	 */
	List<Job> postprocessor = new ArrayList<Job>();
	PeapatchContext context;
	
	 // ログをコンソールに表示するか。デバッグ用
    private boolean log_display = false;
    
	private JobFactory jobFactory;

	/**
	 * コンストラクタ
	 */
	public PeaPatch(JobFactory jobFactory) {
		super();
		this.jobFactory = jobFactory;
		this.context = new PeapatchContext();
	}
	
	/**
	 * 指定したcontextを使って生成する。
	 */
	public PeaPatch(JobFactory jobFactory, PeapatchContext context) {
		this(jobFactory);
		// Replaces the context that the chained constructor created.
		this.context = context;
	}

	/**
	 * Jobを実行します。
	 */
	public void run() {
	
		// Handler初期化
        final Logger logger = Logger.getLogger("");
        try {
            FileHandler fh = new FileHandler(jobFactory.getLogFileName());
            fh.setFormatter(new SimpleFormatter());
            // With log_display false, every handler on the root logger, including the default
            // console handler, is removed, so log records go only to the file.
            if (!log_display) {
            	// コンソール出力しない場合はハンドラ削除
            	for (Handler handler : logger.getHandlers()) {
            		logger.removeHandler(handler);
            	}
            }
            logger.addHandler(fh);
            logger.setLevel(Level.CONFIG);

            Properties sysprops = System.getProperties();
            logger.log(Level.CONFIG, "load system properties");
            // System properties are put first, so an entry with the same key in the properties
            // resource replaces them.
            for (Map.Entry<Object, Object> entry : sysprops.entrySet()) {
                logger.log(Level.CONFIG, "{0}={1}",
                        new Object[] { entry.getKey(), entry.getValue() });
                context.put(entry.getKey(), entry.getValue());
            }

            Properties properties = new Properties();
            // The name is relative, so the resource is looked up in this class's package, for
            // example DBSwitchToolJobFactory.properties.
            InputStream in = getClass().getResourceAsStream(
                    jobFactory.getClass().getSimpleName() + ".properties");
            try {
                properties.load(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            logger.log(Level.CONFIG, "load properties");
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                logger.log(Level.CONFIG, "{0}={1}",
                        new Object[] { entry.getKey(), entry.getValue() });
                context.put(entry.getKey(), entry.getValue());
            }

        } catch (Exception e1) {
            // Any failure in this block is only printed; the run continues with whatever context
            // entries were already put, and if the failure comes before the handler loop, the
            // console handlers stay in place.
            e1.printStackTrace();
        }

        context.put(LOGGER, logger);
        context.put(POSTPROCESSOR, postprocessor);

        IInput input = new IInput() {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    System.in));

            public String read() {
                try {
                    // The newline is printed even when reading fails, which ends the prompt's
                    // line.
                    return read("");
                } finally {
                    System.out.print("\n");
                }
            }

            public String read(String def) {
                String ret = null;
                try {
                    ret = reader.readLine();
                    logger.log(Level.INFO, "input - {0}", ret);
                    // Both end of input and an empty line give def, so null is returned only after
                    // an IOException.
                    if (ret == null || ret.equalsIgnoreCase("")) {
                        ret = def;
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING, "標準入力エラー", e);
                }

                return ret;
            }
        };

        IDisplay display = new IDisplay() {
            @Override
            public void print(String str) {
                logger.log(Level.INFO, "output - {0}", str);
                System.out.print(str);
            }
        };

        Job job = null;
        try {
            String ret = START;
            String prev = null;
            // The loop stops as soon as create returns null for the returned key.
            while ((job = jobFactory.create(ret)) != null) {
                prev = ret;
                ret = job.execute(input, display, context);
                // PREVIOUS is set after execute, so while a job runs it holds the key of the job
                // that ran before it.
                context.put(PREVIOUS, prev);
                logger.log(Level.CONFIG, "job return - {0}", ret);
                // A job that throws is never added here, because the exception skips this line.
                postprocessor.add(job);
            }
        } catch (Exception e) {
        	e.printStackTrace();
            logger.log(Level.WARNING, "job exception abrot execute :", e);
            // The ABORT job runs without being added to postprocessor, so its destroy is not
            // called.
            if ((job = jobFactory.create(ABORT)) != null) {
                job.execute(input, display, context);
            }
        } finally {
            // Reversing the list makes the most recent job's destroy run first.
            Collections.reverse(postprocessor);
            for (Job processor : postprocessor) {
                processor.destroy(context);
            }
        }
        if (context.containsKey(ABORTED)) {
            // The exit status is 1 only when some job has put ABORTED; otherwise run returns
            // normally.
            System.exit(1);
        }
		
	}
}
