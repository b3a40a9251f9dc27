/*
 * A background thread drains a queue of issue indexing tasks, polling every two seconds while the
 * active flag holds, and keeps one Lucene index per space up to date. For an add task it loads the
 * issue, its project's space and that space's index directory from the Seasar container, builds
 * the document on the polling thread, and then hands the write to a four-thread pool. A delete
 * task goes straight to the pool. Each pool job takes a per-directory monitor from lockMap, opens
 * a fresh IndexWriter, and closes it in finally. shutdown clears the flag, joins the polling loop,
 * then drains the pool.
 */
package jp.co.cyrera.backlog.service.index.impl;

import com.hazelcast.core.Hazelcast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.cyrera.backlog.dao.CommentDao;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.SpaceDao;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.lucene.ExpirationTimeDeletionPolicy;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.impl.QueryBuilder;
import jp.co.cyrera.backlog.service.index.AttributeIndexCreater;
import jp.co.cyrera.backlog.service.index.IndexingIssueTask;
import jp.co.cyrera.backlog.service.index.IndexingIssueWorker;
import jp.co.cyrera.backlog.service.index.task.IndexingTask;
import jp.co.cyrera.backlog.service.index.task.UnIndexingTask;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.LuceneUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;
import org.seasar.framework.exception.IORuntimeException;

public class IndexingIssueWorkerImpl extends Thread implements IndexingIssueWorker {

  /**
   * Number of segments optimize merges the index down to, unless setMaxNumSegments replaces it.
   */
  public static final int DEFAULT_MAX_NUM_SEGMENTS = 5;
  
  /**
   * Marker file inside each index directory; its modification time records when that index was
   * last optimized.
   */
  public static final String DEFAULT_LAST_OPTIMIZED_FILE_NAME = "last_optimized";

  /**
   * 30,000 ms, applied to every IndexWriter in the JVM by the static block below.
   */
  public static final long WRITE_LOCK_TIMEOUT = 1000 * 30;

  /**
   * Cap on the concatenated comment text; it is also the initial capacity of the builder in
   * getCommentContents.
   */
  public static final int MAX_CHAR_LENGTH = 10000000;

  private final Log log = LogFactory.getLog(IndexingIssueWorkerImpl.class);

  /**
   * A poll waits at most this long, so the loop checks active again within about two seconds after
   * shutdown clears it.
   */
  private static final long POLLING_TIMEOUT = 2;
  private static final TimeUnit POLLING_TIMEOUT_UNIT = TimeUnit.SECONDS;

  private BlockingQueue<IndexingIssueTask> queue = null;

  /**
   * One analyzer is shared by every writer the pool threads create.
   */
  private Analyzer analyzer = LuceneUtil.createIndexWriterAnalyzer();

  /**
   * Jobs for different index directories can run in parallel, while jobs for the same directory
   * queue up on its lock.
   */
  private final ExecutorService indexExecutor = Executors.newFixedThreadPool(4);

  /**
   * Passed to ExpirationTimeDeletionPolicy each time a writer is created; it stays 0 unless set.
   */
  private double expirationTimeSeconds = 0;

  private int maxNumSegments = DEFAULT_MAX_NUM_SEGMENTS;
  
  /**
   * With the default 0, needOptimize returns true on every add, so each add optimizes the index.
   */
  private long optimizePeriodSec = 0;
  
  private String lastOptimizedFileName = DEFAULT_LAST_OPTIMIZED_FILE_NAME;

  static {
    IndexWriter.setDefaultWriteLockTimeout(WRITE_LOCK_TIMEOUT);
  }

  /**
   * Uses the Hazelcast distributed queue registered under this name.
   */
  public IndexingIssueWorkerImpl(String queueName) {
    queue = Hazelcast.getQueue(queueName);
  }

  public IndexingIssueWorkerImpl(BlockingQueue<IndexingIssueTask> queue) {
    this.queue = queue;
  }

  public void setExpirationTimeSeconds(double expirationTimeSeconds) {
    this.expirationTimeSeconds = expirationTimeSeconds;
  }

  public void setMaxNumSegments(int maxNumSegments) {
    this.maxNumSegments = maxNumSegments;
  }
  
  public void setOptimizePeriodSec(long optimizePeriodSec) {
    this.optimizePeriodSec = optimizePeriodSec;
  }

  /**
   * volatile so the polling thread sees the write made by shutdown from another thread.
   */
  private volatile boolean active = true;

  @Override
  public void run() {
    // Without a queue the thread ends at once and never polls.
    if (queue == null)
      return;

    try {
      // The first poll is delayed by 30 seconds; an interrupt here is only logged and the loop
      // still starts.
      TimeUnit.SECONDS.sleep(30);
    } catch (InterruptedException e) {
      log.warn(e, e);
    }

    if (log.isInfoEnabled()) {
      log.info("Starting IndexingIssueWorker");
    }

    while (active) {
      IndexingIssueTask task = null;
      try {
        // Returns null on timeout, which just sends the loop round again.
        task = queue.poll(POLLING_TIMEOUT, POLLING_TIMEOUT_UNIT);
        if (task != null) {
          // continue skips the unknown-task warning below once the task has been handled.
          if (task instanceof IndexingTask) {
            add(task.getIssueId());
            continue;
          }

          if (task instanceof UnIndexingTask) {
            delete(task.getIssueId(), ((UnIndexingTask) task).getSpaceId());
            continue;
          }

          log.warn("Unknown task [" + task.getClass() + "]");
        }
      } catch (Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append("課題インデックスの更新に失敗 ");
        // task is still null when poll itself threw.
        if (task != null && task.getIssueId() != null) {
          sb.append("[task.issueId=").append(task.getIssueId()).append("]");
        } else {
          sb.append("[task not found]");
        }
        log.error(sb.toString(), t);
      }
    }

    if (log.isInfoEnabled()) {
      log.info("Finished IndexingIssueWorker worker thread.");
    }
  }

  /**
   * Each missing link in the issue, project, space and directory chain is logged and the task is
   * dropped. The document is built here, so its database reads run one task at a time before the
   * write is handed off.
   */
  public void add(final Integer issueId) {
    Issue issue = getIssue(issueId);
    if (issue == null) {
      log.error("インデクシングする課題が存在しませんでした [issueId=" + issueId + "]");
      return;
    }

    if (issue.getProjectId() == null) {
      log.error("インデクシングする課題のプロジェクトが存在しませんでした [issueId=" + issueId + "]");
      return;
    }

    // The space comes from the project, so a project id alone is not enough to continue.
    final Space space = getSpace(issue.getProject().getSpaceId());
    if (space == null) {
      log.error("インデクシングする課題のスペースが存在しませんでした [issueId=" + issueId + "]");
      return;
    }

    final File indexDir = getIndexDirectory(space.getId());
    if (indexDir == null) {
      log.error("インデクシングする課題のスペースのインデックス領域が取得できませんでした [issueId=" + issueId + "]");
      return;
    }

    final Document issueDocument = createIssueDocument(space, issue);

    indexExecutor.execute(new Runnable() {
      public void run() {
        Directory directory = null;
        IndexWriter writer = null;

        // All writes to one directory are serialized within this worker, so two writers never
        // compete for the same index's write lock.
        synchronized (getLock(indexDir)) {
          try {
            if (log.isDebugEnabled()) {
              log.debug("インデクシング開始 [indexDir=" + indexDir.getAbsolutePath() + "]");
            }

            directory = getDirectory(indexDir);
            writer = createIndexWriter(directory);

            // updateDocument deletes every document whose id term matches and then adds the new
            // one, so re-indexing an issue replaces its old entry.
            writer.updateDocument(new Term("id", issueDocument.get("id")), issueDocument);

            if (log.isDebugEnabled()) {
              log.debug("課題ID=" + issueDocument.get("id") + "のインデックスを追加");
            }
            
            // needOptimize also touches the marker file, so it is called only while the directory
            // lock is held.
            if (needOptimize(indexDir)) {
              long t1 = System.currentTimeMillis();
              writer.optimize(maxNumSegments);
              log.info("optimize elapsed time: " + (System.currentTimeMillis() - t1) + " msec");
            } else {
              log.info("not need optimize: [" + indexDir.getAbsolutePath() + "]");
              
            }
          } catch (IOException e) {
            // The wrapped exception ends this pool job on its thread; finally still closes the
            // writer so its lock is released.
            throw new IORuntimeException(e);
          } finally {
            // Closing the writer commits the change and frees the write lock before the next job
            // for this directory enters.
            LuceneUtil.close(writer);
            LuceneUtil.close(directory);

            if (log.isDebugEnabled()) {
              log.debug("インデクシング完了 [index=" + indexDir.getAbsolutePath() + "]");
            }
          }
        } // end synchronized

        // Runs after the lock is released, and is skipped when the job threw.
        logExecutorStat();
      }
    });
  }

  /**
   * The directory is found from the spaceId carried by the task, and no issue lookup is made.
   */
  public void delete(final Integer issueId, final Integer spaceId) {
    final File indexDir = getIndexDirectory(spaceId);
    if (indexDir == null) {
      log.error("アンインデクシングする課題のスペースのインデックス領域が取得できませんでした [issueId=" + issueId + "]");
      return;
    }

    indexExecutor.execute(new Runnable() {
      public void run() {
        Directory directory = null;
        IndexWriter writer = null;

        synchronized (getLock(indexDir)) {
          try {
            if (log.isDebugEnabled()) {
              log.debug("アンインデクシング開始 [index=" + indexDir.getAbsolutePath() + "]");
            }

            // Matches the id field, which createIssueDocument writes untokenized from the same
            // issue id string.
            final Term term = new Term("id", issueId.toString());

            directory = getDirectory(indexDir);
            writer = createIndexWriter(directory);

            writer.deleteDocuments(term);

            if (log.isDebugEnabled()) {
              log.debug("課題ID=" + issueId + "のインデックスを削除");
            }
          } catch (IOException e) {
            throw new IORuntimeException(e);
          } finally {
            LuceneUtil.close(writer);
            LuceneUtil.close(directory);

            if (log.isDebugEnabled()) {
              log.debug("アンインデクシング完了 [idex=" + indexDir.getAbsolutePath() + "]");
            }
          }
        } // end synchronized

        logExecutorStat();
      }
    });
  }

  @Override
  public void shutdown() {
    if (log.isDebugEnabled()) {
      log.debug("Shutting down IndexingIssueWorker");
    }

    // After this the loop ends within one poll timeout.
    active = false;

    // Waits for the loop to hand over its last task before the pool stops accepting work.
    try {
      // The join is skipped when shutdown runs on the worker thread itself, which would otherwise
      // wait on itself forever.
      if (Thread.currentThread() != this) {
        join();
      }
    } catch (InterruptedException e) {
      if (log.isDebugEnabled()) {
        log.debug("waiting for IndexingIssueWorker thread has interrupted");
      }
    }

    indexExecutor.shutdown();
    try {
      // Waits practically without limit for jobs already submitted, including the last one handed
      // over by the loop.
      indexExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    } catch (InterruptedException e) {
      if (log.isDebugEnabled()) {
        log.debug("index executor shutdown has interrupted");
      }
    } finally {
      // Interrupts any jobs still running, which can only be left after the wait was interrupted.
      indexExecutor.shutdownNow();
    }
  }

  private Issue getIssue(Integer issueId) {
    return ((IssueDao) SingletonS2ContainerFactory.getContainer().getComponent(IssueDao.class))
                                      .getIssue(issueId);
  }

  private Space getSpace(Integer spaceId) {
    return ((SpaceDao) SingletonS2ContainerFactory.getContainer().getComponent(SpaceDao.class))
                                      .getSpace(spaceId);
  }

  private File getIndexDirectory(Integer spaceId) {
    return ((SpaceResourceLocatorService) SingletonS2ContainerFactory.getContainer()
                                      .getComponent(SpaceResourceLocatorService.class))
                                      .getIndexDirectory(spaceId);
  }

  private List<Comment> getCommentHasContentByIssueId(Integer issueId) {
    return ((CommentDao) SingletonS2ContainerFactory.getContainer().getComponent(CommentDao.class))
                                      .getCommentHasContentByIssueId(issueId);
  }

  private AttributeService getAttributeService() {
    return (AttributeService) SingletonS2ContainerFactory.getContainer()
                                                         .getComponent(AttributeService.class);
  }

  private ConcurrentHashMap<File, Object> lockMap = new ConcurrentHashMap<File, Object>();

  /**
   * putIfAbsent makes racing callers for the same directory get the same object; a loser's freshly
   * made object is discarded.
   */
  private Object getLock(File dir) {
    Object o = new Object();
    Object ret = lockMap.putIfAbsent(dir, o);
    return ret != null ? ret : o;
  }

  private final Directory getDirectory(File dir) throws IOException {
    return FSDirectory.getDirectory(dir);
  }

  /**
   * UNLIMITED keeps long fields such as the comment text from being cut to a token limit.
   */
  private final IndexWriter createIndexWriter(Directory directory) throws IOException {
    return new IndexWriter(directory,
                           analyzer,
                           new ExpirationTimeDeletionPolicy(directory, expirationTimeSeconds),
                           IndexWriter.MaxFieldLength.UNLIMITED);
  }
  
  /**
   * Returns false only when the marker exists and was touched less than optimizePeriodSec ago.
   * Example: with a period of 3600, a marker touched 20 minutes ago gives 1,200,000 ms < 3,600,000
   * ms, so false. A missing directory returns true, and a missing or stale marker is created or
   * touched before returning true. A failed touch is logged and still yields true.
   */
  final boolean needOptimize(File dir) {
    if (dir.exists()) {
      File lastOptimized = new File(dir, lastOptimizedFileName);
      if (lastOptimized.exists()) {
        long elapsedMilisec = ClockWrapper.now().getTime() - lastOptimized.lastModified(); 
        if (elapsedMilisec < (optimizePeriodSec * 1000)) {
          if (log.isDebugEnabled()) {
            log.debug("lastOptimized elapsedMilisec: " + elapsedMilisec);
          }
          return false;
        } else {
          try {
            FileUtils.touch(lastOptimized);
          } catch (IOException e) {
            log.error("failed touch last_optimized", e);
          }
        }
      } else {
        try {
          FileUtils.touch(lastOptimized);
          
          if (log.isDebugEnabled()) {
            log.debug("create last_optimized");
          }
        } catch (IOException e) {
          log.error("failed create last_optimized", e);
        }
      }
    }
    return true;
  }

  private final Document createIssueDocument(Space space, Issue issue) {
    Document doc = new Document();
    // id is stored and untokenized so it can be matched exactly by update and delete terms and
    // read back; the other fields are indexed but not stored.
    doc.add(new Field("id", issue.getId().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
    doc.add(new Field("key",
                      QueryBuilder.defaultString(issue.getKey()),
                      Field.Store.NO,
                      Field.Index.ANALYZED));
    // Untokenized so the timestamp string from timeToString stays a single term.
    doc.add(new Field("modified",
                      QueryBuilder.timeToString(issue.getUpdated().getTime()),
                      Field.Store.NO,
                      Field.Index.NOT_ANALYZED));
    doc.add(new Field("projectId",
                      issue.getProjectId().toString(),
                      Field.Store.NO,
                      Field.Index.NOT_ANALYZED));
    doc.add(new Field("description",
                      QueryBuilder.defaultString(issue.getDescription()),
                      Field.Store.NO,
                      Field.Index.ANALYZED));
    doc.add(new Field("summary",
                      QueryBuilder.defaultString(issue.getSummary()),
                      Field.Store.NO,
                      Field.Index.ANALYZED));
    doc.add(new Field("comment",
                      QueryBuilder.defaultString(getCommentContents(issue)),
                      Field.Store.NO,
                      Field.Index.ANALYZED));

    // Attribute fields are added only when the space's licence allows attributes.
    if (space.getLicence().isAttribute()) {
      doc.add(new Field("attribute_keyword",
                        QueryBuilder.defaultString(getAttributeContents(issue)),
                        Field.Store.NO,
                        Field.Index.ANALYZED));

      List<AttributeValue> attributeValues = getAttributeService().getAttributeValues(issue.getId());
      appendAttributeValues(attributeValues, doc);
    }

    return doc;
  }

  /**
   * Uses the comments already attached to the issue and queries the DAO only when there are none.
   */
  protected final String getCommentContents(Issue issue) {
    List<Comment> comments = issue.getComments();
    if (comments == null || comments.size() == 0) {
      comments = getCommentHasContentByIssueId(issue.getId());
    }

    if (comments.size() == 0)
      return "";

    StringBuilder commentContents = new StringBuilder(MAX_CHAR_LENGTH);

    for (Comment comment : comments) {
      // a comment that only records changes has no content
      String content = comment.getContent() == null ? "" : comment.getContent();
      // Stops at the first comment that would pass the cap, dropping it and every later one.
      // Example: 9,999,990 chars so far plus a 20-char comment gives 10,000,010 > 10,000,000, so
      // the loop breaks. The separator space is not counted in this check.
      if ((commentContents.length() + content.length()) > MAX_CHAR_LENGTH) {
        break;
      }

      commentContents.append(content).append(" ");
    }
    return commentContents.toString();
  }

  /**
   * Empty values are skipped; for each remaining value, accept passes the AttributeIndexCreater
   * and the document so the creater can add that value's fields.
   */
  void appendAttributeValues(List<AttributeValue> values, Document doc) {
    AttributeIndexCreater creater = new AttributeIndexCreater();

    for (AttributeValue value : values) {
      if (!value.isValueEmpty()) {
        value.accept(creater, doc);
      }
    }
  }

  /**
   * Joins the attribute texts with single spaces, giving "" when there are none.
   */
  private final String getAttributeContents(Issue issue) {
    List<String> values = getAttributeService().getAttributeTexts(issue.getId());

    if (values.size() == 0)
      return "";

    return StringUtils.join(values, " ");
  }

  private void logExecutorStat() {
    // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor.
    ThreadPoolExecutor tpe = (ThreadPoolExecutor) indexExecutor;
    StringBuilder sb = new StringBuilder();
    sb.append("Indexing Executor Stat [");
    sb.append("poolSize: ").append(tpe.getPoolSize());
    sb.append(",");
    sb.append("activeCount: ").append(tpe.getActiveCount());
    sb.append(",");
    sb.append("taskCount: ").append(tpe.getTaskCount());
    sb.append(",");
    sb.append("completedTaskCount: ").append(tpe.getCompletedTaskCount());
    sb.append("]");

    log.info(sb.toString());
  }

}
