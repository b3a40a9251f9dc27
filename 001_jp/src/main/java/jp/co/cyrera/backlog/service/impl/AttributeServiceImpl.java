/*
 * Manages a project's custom attribute definitions, their links to issue types, and the values
 * stored for each issue. Reads combine DAO results in memory. Link rows are grouped into id sets
 * per issue type and merged with the "free" attributes that apply to all issue types. Value rows
 * are converted into AttributeValue objects, and the rows of a list-type attribute are folded into
 * one value. Writes follow a fixed order: the issue attribute row first, then its value rows
 * through the inner visitor, which needs the id generated for that row. Collaborators are injected
 * through setters.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.ValidationAwareSupport;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.AttributeDao;
import jp.co.cyrera.backlog.dao.AttributeIssueTypeDao;
import jp.co.cyrera.backlog.dao.IssueAttributeDao;
import jp.co.cyrera.backlog.dao.IssueAttributeValueDao;
import jp.co.cyrera.backlog.dao.IssueTypeDao;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeIssueTypes;
import jp.co.cyrera.backlog.dto.attribute.AttributeRuntimeException;
import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.AttributeValueVisitorSupport;
import jp.co.cyrera.backlog.dto.attribute.AttributeViewSupport;
import jp.co.cyrera.backlog.dto.attribute.IssueTypeAttributes;
import jp.co.cyrera.backlog.dto.attribute.IssueTypeViewFilter;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ProjectAttributes;
import jp.co.cyrera.backlog.dto.attribute.ViewFilter;
import jp.co.cyrera.backlog.dto.attribute.ViewValueConverter;
import jp.co.cyrera.backlog.entity.Attribute;
import jp.co.cyrera.backlog.entity.AttributeIssueType;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueAttribute;
import jp.co.cyrera.backlog.entity.IssueAttributeValue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.IndexService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.util.BeanUtil;
import jp.co.cyrera.backlog.util.EntityUtil;
import jp.co.cyrera.backlog.webwork.validator.AttributeValidationVisitor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class AttributeServiceImpl extends BaseService implements AttributeService {

    private AttributeDao attributeDao;

    private AttributeIssueTypeDao attributeIssueTypeDao;

    private IssueTypeDao issueTypeDao;

    private IssueAttributeValueDao issueAttributeValueDao;

    private IssueAttributeDao issueAttributeDao;

    /**
     * Enforces the per-project attribute limit before an attribute is created or copied.
     */
    private RecordCountService recordCountService;

    private ProjectService projectService;

    /**
     * Re-indexes the affected issues after an attribute is deleted.
     */
    private IndexService indexService;

    public void setAttributeDao(AttributeDao attributeDao) {
        this.attributeDao = attributeDao;
    }

    public void setAttributeIssueTypeDao(AttributeIssueTypeDao attributeIssueTypeDao) {
        this.attributeIssueTypeDao = attributeIssueTypeDao;
    }

    public void setIssueTypeDao(IssueTypeDao issueTypeDao) {
        this.issueTypeDao = issueTypeDao;
    }

    public void setIssueAttributeValueDao(IssueAttributeValueDao issueAttributeValueDao) {
        this.issueAttributeValueDao = issueAttributeValueDao;
    }

    public void setIssueAttributeDao(IssueAttributeDao issueAttributeDao) {
        this.issueAttributeDao = issueAttributeDao;
    }

    public void setRecordCountService(RecordCountService recordCountService) {
        this.recordCountService = recordCountService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setIndexService(IndexService indexService) {
        this.indexService = indexService;
    }

    @Override
    public Attribute getAttribute(Integer attributeId) {
        return attributeDao.getAttribute(attributeId);
    }

    @Override
    public List<AttributeDef> getAttributesByProjectId(Integer projectId) {
        List<Attribute> attributes = attributeDao.findByProjectId(projectId);
        return convertAttributeDef(attributes);
    }

    @Override
    public List<AttributeDef> getAttributesByIssueTypeId(Integer projectId, Integer issueTypeId) {
        // 課題種別が存在し、プロジェクトに所属しているかチェック
        IssueType issueType = issueTypeDao.getIssueType(issueTypeId);
        // A missing issue type and one belonging to another project are rejected with the same
        // exception, so a caller cannot read another project's attribute list through a foreign
        // issue type id.
        if (issueType == null || !projectId.equals(issueType.getProjectId())) {
            throw new RuntimeException("課題種別が見つからないか、もしくはプロジェクトに所属していない課題種別です");
        }
        // The id set is the union of this type's own links and the project's free attributes. An
        // empty set returns an empty list without calling findByIds.
        IssueTypeAttributes issueTypeMap = getIssueTypeAttributes(projectId, issueTypeId);
        Set<Integer> ids = issueTypeMap.getAttributes();
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        } else {
            List<Attribute> attributes = attributeDao.findByIds(new ArrayList<Integer>(ids));
            return convertAttributeDef(attributes);
        }
    }

    @Override
    public Map<Integer, AttributeDef> getAttributeMap(Integer projectId) {
        return AttributeDef.toMap(getAttributesByProjectId(projectId));
    }

    @Override
    public Map<Integer, AttributeDef> getAttributeMap(Integer projectId, Integer issueTypeId) {
        return AttributeDef.toMap(getAttributesByIssueTypeId(projectId, issueTypeId));
    }

    /**
     * Converts each entity with AttributeDef.create, keeping the input order. The list is sized up
     * front to the input size.
     */
    private List<AttributeDef> convertAttributeDef(List<Attribute> attributes) {
        List<AttributeDef> ret = new ArrayList<AttributeDef>(attributes.size());
        for (Attribute attr : attributes) {
            ret.add(AttributeDef.create(attr));
        }
        return ret;
    }

    /**
     * Builds one IssueTypeAttributes for each issue type of the project, in the order
     * getIssueTypes returns them. Link rows are first grouped by issue type into sets, so
     * duplicate link rows collapse. Example: links (type 1, attr 10), (1, 11), (2, 10) with free
     * ids {20} give type 1 {10,11,20}, type 2 {10,20}, and a type 3 with no links {20}.
     */
    @Override
    public List<IssueTypeAttributes> getIssueTypeAttributes(Integer projectId) {
        List<AttributeIssueType> attributeIssueTypes = attributeIssueTypeDao.findByProjectId(projectId);
        Map<Integer, Set<Integer>> issueAttrMap = new HashMap<Integer, Set<Integer>>();
        for (AttributeIssueType attributeIssueType : attributeIssueTypes) {
            Integer issueTypeId = attributeIssueType.getIssueTypeId();
            Set<Integer> set = issueAttrMap.get(issueTypeId);
            if (set == null) {
                set = new HashSet<Integer>();
                issueAttrMap.put(issueTypeId, set);
            }
            set.add(attributeIssueType.getAttributeId());
        }

        // Fetched once and added to the set of each issue type.
        Set<Integer> freeSet = getIssueTypeFreeAttributeIds(projectId);

        List<IssueType> issueTypes = issueTypeDao.getIssueTypes(projectId);
        List<IssueTypeAttributes> ret = new ArrayList<IssueTypeAttributes>(issueTypes.size());
        for (IssueType issueType : issueTypes) {
            Integer issueTypeId = issueType.getId();
            IssueTypeAttributes issueTypeMap = new IssueTypeAttributes(issueTypeId);
            // 課題種別自由属性のIDを設定
            issueTypeMap.getAttributes().addAll(freeSet);
            // 課題種別IDに関連づくものを設定
            Set<Integer> set = issueAttrMap.get(issueTypeId);
            // Issue types with no link rows end up holding only the free ids.
            if (set != null) {
                issueTypeMap.getAttributes().addAll(set);
            }
            ret.add(issueTypeMap);
        }
        return ret;
    }

    /**
     * Single-issue-type form of the union above; it queries link rows for just this type. It does
     * not check project ownership itself; getAttributesByIssueTypeId does that before calling it.
     */
    IssueTypeAttributes getIssueTypeAttributes(Integer projectId, Integer issueTypeId) {
        List<AttributeIssueType> attributeIssueTypes = attributeIssueTypeDao.findByIssueTypeId(issueTypeId, projectId);
        Set<Integer> typeSet = new HashSet<Integer>();
        for (AttributeIssueType attributeIssueType : attributeIssueTypes) {
            typeSet.add(attributeIssueType.getAttributeId());
        }

        Set<Integer> freeSet = getIssueTypeFreeAttributeIds(projectId);

        IssueTypeAttributes ret = new IssueTypeAttributes(issueTypeId);
        ret.getAttributes().addAll(typeSet);
        ret.getAttributes().addAll(freeSet);
        return ret;
    }

    /**
     * Collects the ids of the attributes the DAO reports as issue-type-free for the project. These
     * form the shared part of each issue type's attribute set.
     */
    private Set<Integer> getIssueTypeFreeAttributeIds(Integer projectId) {
        // 課題種別自由属性のIDを取得
        List<Attribute> attributes = attributeDao.getIssueTypeFreeAttributes(projectId);
        Set<Integer> ret = new HashSet<Integer>(attributes.size());
        for (Attribute attr : attributes) {
            ret.add(attr.getId());
        }
        return ret;
    }

    /**
     * カスタム属性値を課題の属性として追加する
     * 
     * @param issue 課題情報。id、プロジェクトID、課題種別ID を設定してください。
     * @param attributes カスタム属性値
     */
    @Override
    public void insert(Issue issue, List<AttributeValue> attributes) {
        // Only attributes linked to the issue's type, or free in its project, end up in m. The
        // issue must therefore carry its project and issue type ids as well as its own id.
        Map<Integer, AttributeDef> m = getAttributeMap(issue.getProjectId(), issue.getIssueTypeId());

        // カスタム属性値がカスタム属性の定義と一致しているかチェック
        AttributeValidationVisitor validator = new AttributeValidationVisitor(m);
        // Collects the validator's field errors. One instance is shared across the loop; this
        // works because the first error throws before the next value is checked.
        ValidationAwareSupport action = new ValidationAwareSupport();

        Integer issueId = issue.getId();
        InsertAttributeValueVisitor visitor = new InsertAttributeValueVisitor();
        for (AttributeValue value : attributes) {
            // Such values are skipped entirely, not only their validation. No IssueAttribute or
            // value rows are written for an unknown attribute or an empty value.
            if (!m.containsKey(value.getAttributeId()) || value.isValueEmpty()) {
                // 属性定義に存在しないカスタム属性、または値が指定されていない場合はバリデーションをスキップ
                if (log.isInfoEnabled()) {
                    log.info("このカスタム属性は値が指定されていないため、バリデーションをスキップします。projectId=" + issue.getProjectId() +
                            ", issueId=" + issueId + ", attributeId=" + value.getAttributeId());
                }
                continue;
            }
            value.accept(validator, action);
            // The first value with field errors aborts the loop. Values earlier in the list have
            // already been written by then.
            if (action.hasFieldErrors()) {
                throw new BacklogRuntimeException("err.attribute.definition.update");
            }

            // カスタム属性のIDのみを設定した課題属性を保存
            IssueAttribute issueAttribute = new IssueAttribute();
            issueAttribute.setIssueId(issueId);
            issueAttribute.setAttributeId(value.getAttributeId());
            // getId() is read after this insert and passed to the visitor, so the DAO is expected
            // to set the generated id on the entity. The value rows reference it.
            issueAttributeDao.insert(issueAttribute);

            // カスタム属性値をデータベースに保存
            value.accept(visitor, issueAttribute.getId());
        }
    }

    @Override
    public void update(Issue issue, List<AttributeValue> attributes) {
        // An update is a delete of all issue attribute rows for the issue followed by a full
        // insert. Attributes missing from the new list keep no issue attribute row.
        issueAttributeDao.deleteByIssueId(issue.getId());
        insert(issue, attributes);
    }

    @Override
    public ListAttributeDef addListItem(Integer projectId, Integer attributeId, String item, long updated) {
        Attribute attr = attributeDao.getAttribute(attributeId);
        if (attr.getProjectId().intValue() != projectId.intValue()) {
            log.warn("指定されたカスタム属性は、現在呼び出されているプロジェクトには所属していません" +
                    " [project.id" + projectId + ", attributeId=" + attributeId + "]");
            return null;
        }
        if (!AttributeType.is(attr.getAttributeTypeId(), AttributeType.LIST)) {
            log.warn("指定されたカスタム属性は、リスト型ではありません" +
                    " [attributeId=" + attributeId + "]");
            return null;
        }
        // The cast relies on the LIST check just above.
        ListAttributeDef ret = (ListAttributeDef) AttributeDef.create(attr);
        ret.addItem(item);
        // The added item reaches storage only through the rebuilt property JSON. The stored update
        // time comes from the caller's millisecond value.
        attr.setPropertyJson(ret.getPropertyJson());
        attr.setUpdated(new Timestamp(updated));
        attributeDao.update(attr);

        Attribute updatedAttr = attributeDao.getAttribute(attr.getId()); // 登録した時間を取得するために再度取得するようにする
        // The returned definition carries the timestamp as read back from storage, not the value
        // passed in.
        ret.setUpdated(updatedAttr.getUpdated());
        return ret;
    }

    @Override
    public List<AttributeValue> getAttributeValues(Integer issueId) {
        List<IssueAttributeValue> values = issueAttributeValueDao.findByIssueId(issueId);
        return doConvert(values);
    }

    /**
     * Each non-list row becomes one AttributeValue. List rows, one per selected item, are grouped
     * by issueAttributeId and folded into one value per group. List values are appended after all
     * non-list values, in HashMap order. Example: rows [text (issue attribute 5), list item 1 (6),
     * list item 2 (6)] give [text value, list value {1,2}]. Null or empty input returns an
     * immutable empty list.
     */
    private List<AttributeValue> doConvert(List<IssueAttributeValue> values) {
        if (CollectionUtils.isEmpty(values)) {
            return Collections.emptyList();
        }
        List<AttributeValue> ret = new ArrayList<AttributeValue>(values.size());
        Map<Integer, List<IssueAttributeValue>> listMap = new HashMap<Integer, List<IssueAttributeValue>>();
        for (IssueAttributeValue value : values) {
            // Each row must have its Attribute loaded, because the type is read from
            // value.getAttribute().
            AttributeType type = AttributeType.get(value.getAttribute().getAttributeTypeId());
            if (type.equals(AttributeType.LIST)) {
                Integer issueAttributeId = value.getIssueAttributeId();
                List<IssueAttributeValue> lists = listMap.get(issueAttributeId);
                if (lists == null) {
                    lists = new ArrayList<IssueAttributeValue>();
                    listMap.put(issueAttributeId, lists);
                }
                lists.add(value);
            } else {
                ret.add(type.convertValue(value));
            }
        }
        // リスト型の変換を実行
        for (Map.Entry<Integer, List<IssueAttributeValue>> entry : listMap.entrySet()) {
            List<IssueAttributeValue> list = entry.getValue();
            AttributeValue listValue = AttributeType.LIST.convertValue(list.toArray(new IssueAttributeValue[list.size()]));
            ret.add(listValue);
        }
        return ret;
    }

    @Override
    public Map<Integer, List<AttributeValue>> getAttributeValues(List<Integer> issueIds) {
        if (CollectionUtils.isEmpty(issueIds)) {
            return Collections.emptyMap();
        }

        int size = issueIds.size();
        Map<Integer, List<AttributeValue>> ret = new HashMap<Integer, List<AttributeValue>>(size);
        Map<Integer, List<IssueAttributeValue>> m = new HashMap<Integer, List<IssueAttributeValue>>(size);
        List<IssueAttributeValue> values = issueAttributeValueDao.findByIssueIds(issueIds);
        for (IssueAttributeValue v : values) {
            Integer issueId = v.getIssueAttribute().getIssueId();
            List<IssueAttributeValue> list = m.get(issueId);
            if (list == null) {
                list = new ArrayList<IssueAttributeValue>();
                m.put(issueId, list);
            }
            list.add(v);
        }
        for (Map.Entry<Integer, List<IssueAttributeValue>> entry : m.entrySet()) {
            ret.put(entry.getKey(), doConvert(entry.getValue()));
        }
        return ret;
    }

    @Override
    public List<String> getAttributeTexts(Integer issueId) {
        List<IssueAttributeValue> values = issueAttributeValueDao.getTextAttributeValues(issueId);
        List<String> ret = new ArrayList<String>(values.size());
        for (IssueAttributeValue value : values) {
            ret.add(value.getText());
        }
        return ret;
    }

    @Override
    public AttributeIssueTypes getAttributeIssueTypes(Integer projectId, Integer attributeId) {
        AttributeIssueTypes ret = new AttributeIssueTypes(attributeId);
        List<AttributeIssueType> types = attributeIssueTypeDao.findByAttributeId(attributeId, projectId);
        List<IssueType> issueTypes = new ArrayList<IssueType>(types.size());
        for (AttributeIssueType type : types) {
            issueTypes.add(type.getIssueType());
        }
        ret.setIssueTypes(issueTypes);
        return ret;
    }

    @Override
    public List<AttributeIssueTypes> getAttributeIssueTypes(Integer projectId) {
        List<IssueType> issueTypes = issueTypeDao.getIssueTypes(projectId);

        List<AttributeIssueType> attributeIssueTypes = attributeIssueTypeDao.findByProjectId(projectId);
        Map<Integer, List<IssueType>> m = new HashMap<Integer, List<IssueType>>();
        for (AttributeIssueType attributeIssueType : attributeIssueTypes) {
            Integer attributeId = attributeIssueType.getAttributeId();
            List<IssueType> list = m.get(attributeId);
            if (list == null) {
                list = new ArrayList<IssueType>();
                m.put(attributeId, list);
            }
            list.add(attributeIssueType.getIssueType());
        }

        List<Attribute> attributes = attributeDao.findByProjectId(projectId);
        List<AttributeIssueTypes> ret = new ArrayList<AttributeIssueTypes>(attributes.size());
        for (Attribute attr : attributes) {
            AttributeIssueTypes v = new AttributeIssueTypes(attr.getId());
            if (attr.getUseIssueType()) {
                v.setIssueTypes(m.get(attr.getId()));
            } else {
                v.setIssueTypes(issueTypes);
            }
            ret.add(v);
        }
        return ret;
    }

    @Override
    public void updateDisplayOrder(Integer projectId, Integer[] attributeIds) {
        int len = attributeIds.length;
        for (int i = 0; i < len; i++) {
            int updated = attributeDao.updateDisplayOrder(attributeIds[i], projectId, i);
            if (updated != 1) {
                throw new RuntimeException("存在しないカスタム属性の並び順を変更しようとしました" +
                        " [attributeId=" + attributeIds[i] + "]");
            }
        }
    }

    @Override
    public void createAttribute(Attribute attribute, Integer[] issueTypeIds) {
        // 件数チェック
        recordCountService.getAttributeCount(attribute.getProjectId()).checkAddRecord();

        // 表示順が未指定の場合はデフォルト値を設定
        if (attribute.getDisplayOrder() == null) {
            attribute.setDisplayOrder(Attribute.DEFAULT_DISPLAY_ORDER);
        }

        // 課題種別と関連づける場合、いずれか一つは設定されているかチェックする
        Boolean useIssueType = attribute.getUseIssueType();
        // getUseIssueType() is unboxed here. A true value with a null or empty id array is
        // rejected before anything is written.
        if (useIssueType && ArrayUtils.isEmpty(issueTypeIds)) {
            throw new RuntimeException("課題タイプに関連づける場合は少なくとも一つは課題タイプ ID を指定してください");
        }

        // 不要な属性を削除しつつ、プロパティを JSON に変換
        AttributeDef.create(attribute);

        // 属性の登録
        attributeDao.insert(attribute);
        if (useIssueType) {
            doCreateAttributeIssueType(attribute, issueTypeIds);
        }
    }

    /**
     * Each issue type id must belong to the attribute's project. The first foreign id throws
     * AttributeRuntimeException, and links for earlier ids are already inserted. A repeated id is
     * inserted once per occurrence.
     */
    private void doCreateAttributeIssueType(Attribute attribute, Integer[] issueTypeIds) {
        // プロジェクト内に不正なIDは存在しないかチェック
        List<IssueType> issueTypes = issueTypeDao.getIssueTypes(attribute.getProjectId());
        Set<Integer> allIssueIds = new HashSet<Integer>(issueTypes.size());
        for (IssueType issueType : issueTypes) {
            allIssueIds.add(issueType.getId());
        }

        // 属性定義と課題種別の関連の登録
        for (Integer issueTypeId : issueTypeIds) {
            AttributeIssueType type = new AttributeIssueType();
            if (!allIssueIds.contains(issueTypeId)) {
                throw new AttributeRuntimeException("不正な課題タイプ ID が指定されました");
            }
            type.setIssueTypeId(issueTypeId);
            type.setAttributeId(attribute.getId());
            attributeIssueTypeDao.insert(type);
        }
    }

    @Override
    public void updateAttribute(Attribute attribute, Integer[] issueTypeIds) {
        // 課題種別と関連づける場合、いずれか一つは設定されているかチェックする
        Boolean useIssueType = attribute.getUseIssueType();
        if (useIssueType && ArrayUtils.isEmpty(issueTypeIds)) {
            throw new RuntimeException("課題タイプに関連づける場合は少なくとも一つは課題タイプ ID を指定してください");
        }

        // 不要な属性を削除しつつ、プロパティを JSON に変換
        AttributeDef.create(attribute);

        // 属性の更新
        attributeDao.update(attribute);
        attributeIssueTypeDao.deleteByAttributeId(attribute.getId());
        if (useIssueType) {
            doCreateAttributeIssueType(attribute, issueTypeIds);
        }
    }

    @Override
    public int switchIssueType(Integer projectId, Integer issueTypeId, Integer afterIssueTypeId) {
        Set<Integer> oldIds = getIssueTypeAttributeSet(projectId, issueTypeId);
        if (CollectionUtils.isEmpty(oldIds)) {
            return 0;
        }
        Set<Integer> newIds = getIssueTypeAttributeSet(projectId, afterIssueTypeId);
        Collection<Integer> ids = CollectionUtils.subtract(oldIds, newIds);
        if (CollectionUtils.isEmpty(ids)) {
            return 0;
        }
        return attributeIssueTypeDao.updateIssueTypeId(
                ids.toArray(new Integer[ids.size()]), issueTypeId, afterIssueTypeId);
    }

    /**
     * Reads link rows only, so free attributes are not included, unlike getIssueTypeAttributes.
     */
    private Set<Integer> getIssueTypeAttributeSet(Integer projectId, Integer issueTypeId) {
        List<AttributeIssueType> issueTypes = attributeIssueTypeDao.findByIssueTypeId(issueTypeId, projectId);
        Set<Integer> ret = new HashSet<Integer>(issueTypes.size());
        for (AttributeIssueType type : issueTypes) {
            ret.add(type.getAttributeId());
        }
        return ret;
    }

    @Override
    public int copyAttributes(Integer toProjectId, Integer fromProjectId, Integer[] attributeIds) {
        // 件数チェック
        recordCountService.getAttributeCount(toProjectId).checkAddRecord();

        List<Attribute> attributes = attributeDao.findByIds(Arrays.asList(attributeIds));
        // A size mismatch means some ids were not found; it also occurs when the array contains
        // the same id twice.
        if (attributes.size() != attributeIds.length) {
            throw new IllegalArgumentException("指定されたカスタム属性が既に削除された可能性があります");
        }
        int ret = 0;
        for (Attribute attribute : attributes) {
            // The project check runs per attribute inside the loop. A foreign attribute aborts the
            // copy after earlier copies were inserted.
            if (!attribute.getProjectId().equals(fromProjectId)) {
                throw new IllegalArgumentException("指定されたカスタム属性は指定されたプロジェクトには存在しません");
            }

            // A copy takes the type, label, description, required flag and property JSON. It is
            // created free of issue types with the default display order, and no link rows are
            // copied.
            Attribute copy = new Attribute();
            copy.setAttributeTypeId(attribute.getAttributeTypeId());
            copy.setLabel(attribute.getLabel());
            copy.setDescription(attribute.getDescription());
            copy.setRequired(attribute.getRequired());
            copy.setPropertyJson(attribute.getPropertyJson());
            copy.setProjectId(toProjectId);
            copy.setUseIssueType(Boolean.FALSE);
            copy.setDisplayOrder(Attribute.DEFAULT_DISPLAY_ORDER);

            attributeDao.insert(copy);
            ret++;
        }
        return ret;
    }

    @Override
    public List<ProjectAttributes> getAttributesByUserId(Integer loginUserId, Integer currentProjectId) {
        List<Project> projects = projectService.findByUserId(loginUserId);
        int size = projects.size();
        if (size <= 1) {
            return Collections.emptyList();
        }
        Map<Integer, ProjectAttributes> m = new HashMap<Integer, ProjectAttributes>(size);
        for (Project project : projects) {
            if (project.getId().equals(currentProjectId)) {
                continue;
            }
            ProjectAttributes projectAttributes = new ProjectAttributes(project);
            m.put(project.getId(), projectAttributes);
        }

        Integer[] projectIds = m.keySet().toArray(new Integer[m.size()]);
        // The project ids passed in are the keys of m, which exclude the current project.
        List<Attribute> attributes = attributeDao.findByProjectIds(projectIds, currentProjectId);
        if (CollectionUtils.isEmpty(attributes)) {
            return Collections.emptyList();
        }
        List<ProjectAttributes> ret = new ArrayList<ProjectAttributes>(size);
        for (Attribute attribute : attributes) {
            // Each attribute's project must be a key of m, or this lookup yields null.
            ProjectAttributes projectAttributes = m.get(attribute.getProjectId());
            projectAttributes.addAttribute(AttributeDef.create(attribute));
            // contains is a linear scan. It keeps each project once, in first-seen order, before
            // sorting by ProjectAttributes' natural order.
            if (!ret.contains(projectAttributes)) {
                ret.add(projectAttributes);
            }
        }
        Collections.sort(ret);
        return ret;
    }

    @Override
    public void delete(Attribute attr, Space space, Project project) {
        Integer attributeId = attr.getId();
        List<IssueAttribute> issueAttributes = issueAttributeDao.findByAttributeId(attributeId);
        List<Issue> issues = new ArrayList<Issue>(issueAttributes.size());
        for (IssueAttribute issueAttribute : issueAttributes) {
            Issue issue = issueAttribute.getIssue();
            issue.setProject(project);
            issues.add(issue);
        }

        attributeDao.deleteById(attributeId);

        // インデックスから対象の属性を削除する
        if (CollectionUtils.isNotEmpty(issues)) {
            indexService.indexingIssues(space, issues);
        }
    }

    @Override
    public AttributeViewSupport createAttributeViewSupport(Integer projectId, List<Issue> issues,
                                                           ViewValueConverter converter) {
        List<Integer> issueIds = EntityUtil.toIdList(issues);
        Map<Integer, List<AttributeValue>> values = getAttributeValues(issueIds);
        return createAttributeViewSupport(projectId, issues, converter, values);
    }

    @Override
    public AttributeViewSupport createAttributeViewSupport(Integer projectId, List<Issue> issues,
                                                           ViewValueConverter converter, Map<Integer, List<AttributeValue>> values) {
        // The view support receives the value map and converter. Its filter receives the issues
        // and the attribute id sets of each issue type in the project.
        AttributeViewSupport ret = new AttributeViewSupport(values, converter);
        List<IssueTypeAttributes> issueTypeAttributes = getIssueTypeAttributes(projectId);
        ViewFilter viewFilter = new IssueTypeViewFilter(issues, issueTypeAttributes);
        ret.setViewFilter(viewFilter);
        return ret;
    }

    /**
     * カスタム属性の値を課題の属性値として追加する
     */
    class InsertAttributeValueVisitor extends AttributeValueVisitorSupport<Integer> {
        /**
         * Copies matching properties from the value onto a new entity, then sets the issue
         * attribute id. The id is the visitor's data argument.
         */
        void insert(AttributeValue src, Integer issueAttributeId) {
            IssueAttributeValue entity = new IssueAttributeValue();
            BeanUtil.copyProperties(entity, src);
            entity.setIssueAttributeId(issueAttributeId);
            issueAttributeValueDao.insert(entity);
        }

        @Override
        protected void visitCommon(AttributeValue value, Integer data) {
            insert(value, data);
        }

        @Override
        public void visit(ListAttributeValue value, Integer data) {
            // Writes one row per selected identity, each holding only the issue attribute id,
            // attribute id and identity. Other text adds one more row with OTHER_TEXT_IDENTITY.
            // Example: identities {4,7} plus other text write 3 rows.
            for (Integer identity : value.getIdentities()) {
                IssueAttributeValue entity = convert(value, data);
                entity.setIdentity(identity);
                issueAttributeValueDao.insert(entity);
            }
            if (value.hasOtherText()) {
                IssueAttributeValue entity = convert(value, data);
                entity.setIdentity(ListAttributeValue.OTHER_TEXT_IDENTITY);
                entity.setText(value.getOtherText());
                issueAttributeValueDao.insert(entity);
            }
        }

        /**
         * Unlike insert, it copies no properties from the value; callers set identity and text
         * themselves.
         */
        private IssueAttributeValue convert(ListAttributeValue value, Integer issueAttributeId) {
            IssueAttributeValue ret = new IssueAttributeValue();
            ret.setIssueAttributeId(issueAttributeId);
            ret.setAttributeId(value.getAttributeId());
            return ret;
        }
    }

}
