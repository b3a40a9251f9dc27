package jp.co.cyrera.backlog.service;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeIssueTypes;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.AttributeViewSupport;
import jp.co.cyrera.backlog.dto.attribute.IssueTypeAttributes;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ProjectAttributes;
import jp.co.cyrera.backlog.dto.attribute.ViewValueConverter;
import jp.co.cyrera.backlog.entity.Attribute;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;

/**
 * Rules across the methods below. The list overload of getAttributeValues returns a map keyed by
 * issue id. The longer createAttributeViewSupport overload takes values the caller has already
 * fetched, so they are not read again. In copyAttributes any non-zero result means at least one
 * attribute was not copied. getAttributesByIssueTypeId and getIssueTypeAttributes also return
 * hidden attributes, so callers that display them must filter them. update removes the stored
 * values before inserting, so any value missing from the list is gone afterwards. switchIssueType
 * also deletes the values that become hidden under the new type. In updateDisplayOrder the array
 * order becomes the display order.
 */
public interface AttributeService {

	/**
	 *　カスタム属性をカスタム属性IDから取得する
	 *
	 * @param attributeId
	 * @return カスタム属性
	 */
	public Attribute getAttribute(Integer attributeId);

	/**
	 * プロジェクトのカスタム属性一覧を取得する
	 *
	 * @param projectId
	 * @return カスタム属性一覧( 表示順 )
	 */
	public List<AttributeDef> getAttributesByProjectId(Integer projectId);

	/**
	 * プロジェクト毎のカスタム属性一覧を取得する
	 *
	 * @param userId
	 * @param currentProjectId
	 * @return プロジェクト毎のカスタム属性一覧
	 */
	public List<ProjectAttributes> getAttributesByUserId(Integer userId, Integer currentProjectId);

	/**
	 * プロジェクト間でカスタム属性をコピーする
	 *
	 * @param toProjectId
	 * @param fromProjectId
	 * @param attributeIds
	 * @return 0 コピー成功。0 以外の場合はコピーしていないカスタム属性があることを示す
	 */
	public int copyAttributes(Integer toProjectId, Integer fromProjectId, Integer[] attributeIds);

	/**
	 * カスタム属性一覧を取得する
	 *
	 * @param projectId
	 * @param issueTypeId
	 * @return プロジェクトと種別によるカスタム属性一覧。非表示のカスタム属性も含む
	 */
	public List<AttributeDef> getAttributesByIssueTypeId(Integer projectId, Integer issueTypeId);

	/**
	 * プロジェクトのカスタム属性IDとカスタム属性のマップを取得する
	 *
	 * @param projectId
	 * @return カスタム属性IDとカスタム属性のマップ
	 */
	public Map<Integer, AttributeDef> getAttributeMap(Integer projectId);

	/**
	 * プロジェクト、種別によるカスタム属性IDとカスタム属性のマップを取得する
	 *
	 * @param projectId
	 * @param issueTypeId
	 * @return カスタム属性IDとカスタム属性のマップ
	 */
	public Map<Integer, AttributeDef> getAttributeMap(Integer projectId, Integer issueTypeId);

	/**
	 * カスタム属性一覧( 種別込み、非表示のカスタム属性も含む )を取得する
	 *
	 * @param projectId
	 * @return 種別込みカスタム属性一覧
	 */
	public List<IssueTypeAttributes> getIssueTypeAttributes(Integer projectId);

	/**
	 * 課題に設定されたカスタム属性を登録する
	 *
	 * @param issue
	 * @param values カスタム属性と値の一覧
	 */
	public void insert(Issue issue, List<AttributeValue> values);

	/**
	 * 課題に設定されたカスタム属性を削除してから登録する
	 *
	 * @param issue
	 * @param values カスタム属性と値の一覧
	 */
	public void update(Issue issue, List<AttributeValue> values);

	/**
	 * 選択リスト型カスタム属性に新しい項目を追加する
	 *
	 * @param projectId
	 * @param attributeId
	 * @param name
	 * @param updated
	 * @return 選択リスト型カスタム属性
	 */
	public ListAttributeDef addListItem(Integer projectId, Integer attributeId, String name, long updated);

	/**
	 * 課題に設定されたカスタム属性の内容を取得する
	 *
	 * @param issueId
	 */
	public List<AttributeValue> getAttributeValues(Integer issueId);

	/**
	 * 複数課題に設定されたカスタム属性の内容を取得する
	 *
	 * @param issueIds
	 */
	public Map<Integer, List<AttributeValue>> getAttributeValues(List<Integer> issueIds);

	/**
	 * 課題に設定されたテキスト型カスタム属性の内容を取得する
	 *
	 * @param issueId
	 */
	public List<String> getAttributeTexts(Integer issueId);

	/**
	 * プロジェクトのカスタム属性と種別の関連付け情報一覧を取得する
	 *
	 * @param projectId
	 * @return カスタム属性と種別の関連付け情報一覧
	 */
	public List<AttributeIssueTypes> getAttributeIssueTypes(Integer projectId);

	/**
	 * プロジェクトのカスタム属性と種別の関連付け情報を取得する
	 *
	 * @param projectId
	 * @param attributeId
	 * @return カスタム属性と種別の関連付け情報
	 */
	public AttributeIssueTypes getAttributeIssueTypes(Integer projectId, Integer attributeId);

	/**
	 * カスタム属性を削除する
	 *
	 * @param attribute
	 * @param space
	 * @param project
	 */
	public void delete(Attribute attribute, Space space, Project project);

	/**
	 * カスタム属性の表示順を更新する
	 *
	 * @param projectId
	 * @param orderedAttributeIds カスタム属性IDの一覧( 表示順 )
	 */
	public void updateDisplayOrder(Integer projectId, Integer[] orderedAttributeIds);

	/**
	 * カスタム属性を新規登録する
	 *
	 * @param attribute
	 * @param issueTypeIds 対象課題種別の一覧
	 */
	public void createAttribute(Attribute attribute, Integer[] issueTypeIds);

	/**
	 * カスタム属性を更新する
	 *
	 * @param attribute
	 * @param issueTypeIds 対象課題種別の一覧
	 */
	public void updateAttribute(Attribute attribute, Integer[] issueTypeIds);

	/**
	 * 課題の種別を更新すると共に非表示になるカスタム属性の値を削除する
	 *
	 * @param projectId
	 * @param fromIssueTypeId 変更前の課題種別ID
	 * @param toIssueTypeId 変更後の課題種別ID
	 * @return 更新件数
	 */
	public int switchIssueType(Integer projectId, Integer fromIssueTypeId, Integer toIssueTypeId);

	/**
	 * カスタム属性を含むテーブル表示にための一覧情報をまとめたデータを生成する
	 *
	 * @param projectId プロジェクトID
	 * @param issues 一覧情報としてまとめる課題一覧
	 * @param converter 表示データ変換ロジック( プロジェクトによってフォーマットは異なる )
	 * @return カスタム属性を考慮して作成された一覧情報
	 */
	public AttributeViewSupport createAttributeViewSupport(Integer projectId, List<Issue> issues, ViewValueConverter converter);

	/**
	 * カスタム属性を含むテーブル表示にための一覧情報をまとめたデータを生成する
	 *
	 * @param projectId プロジェクトID
	 * @param issues 一覧情報としてまとめる課題一覧
	 * @param converter 表示データ変換ロジック( プロジェクトによってフォーマットは異なる )
	 * @param attributeValueMap 属性値のマップ( あらかじめ課題の属性値が取得されている場合に使用する)
	 * @return カスタム属性を考慮して作成された一覧情報
	 */
	public AttributeViewSupport createAttributeViewSupport(Integer projectId, List<Issue> issues, ViewValueConverter converter, Map<Integer, List<AttributeValue>> attributeValueMap);

}
