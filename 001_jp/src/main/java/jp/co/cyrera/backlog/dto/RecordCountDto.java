/*
 * Holds one limited count, its kind name and its limit, and answers whether the count or a planned
 * addition fits. The check methods throw RecordCountRuntimeException with the key
 * err.recordCount.<name> and the limit as the message argument.
 */
package jp.co.cyrera.backlog.dto;

/**
 * ライセンスで上限のある件数 (プロジェクト数、ユーザー数、添付ファイル数など) と、その上限。
 */
public class RecordCountDto {

    /**
     * 件数の種類 (例: attachmentNum)。上限を超えたときのメッセージキー err.recordCount.&lt;name&gt; に使う。
     */
    private String name;

    private int limit;

    private int recordCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    /**
     * @return 件数が上限以内なら true
     */
    public boolean isValid() {
        // Reaching the limit is still valid: a count of 10 with a limit of 10 gives true.
        return recordCount <= limit;
    }

    /**
     * @return もう 1 件追加できるなら true
     */
    public boolean canAddRecord() {
        return canAddRecord(1);
    }

    /**
     * @return num 件追加しても上限以内なら true
     */
    public boolean canAddRecord(int num) {
        // With count 9 and limit 10, num 1 gives 10 <= 10, which is true, and num 2 gives 11,
        // which is false.
        return recordCount + num <= limit;
    }

    /**
     * @throws RecordCountRuntimeException もう 1 件追加すると上限を超えるとき
     */
    public void checkAddRecord() {
        checkAddRecord(1);
    }

    /**
     * @throws RecordCountRuntimeException num 件追加すると上限を超えるとき (引数は上限)
     */
    public void checkAddRecord(int num) {
        if (!canAddRecord(num)) {
            // The limit is boxed and passed as the sole message argument.
            throw new RecordCountRuntimeException("err.recordCount." + name, new Object[] { Integer.valueOf(limit) });
        }
    }
}
