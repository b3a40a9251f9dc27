package jp.co.cyrera.backlog.service.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.opensymphony.xwork.TextProvider;
import com.opensymphony.xwork.ValidationAwareSupport;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListItem;
import jp.co.cyrera.backlog.entity.Attribute;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.XmlRpcRuntimeException;
import jp.co.cyrera.backlog.service.XmlRpcService;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldUIType;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldValueConverter;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldValueConverterFactory;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcConstants;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.support.S3DownloadSupport;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.validator.AttributeValidationVisitor;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class XmlRpcServiceImpl extends BaseService implements XmlRpcService, XmlRpcConstants
{
    private SpaceResourceLocatorService spaceResourceLocatorService;

    private AttributeService attributeService;

    private S3DownloadSupport s3DownloadSupport;
    
    private boolean useS3Icon;

    // -------------------------------------------------------------------------
    // internal methods
    // -------------------------------------------------------------------------

    /**
     * Convert PullRequestComment to Map
     */
    final Map<String, Object> pullRequestComment2map(PullRequestComment comment)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        // SimpleDateFormat is not thread-safe, so a new one is made per call. Times are shifted
        // into the space/user time zone and written as 14 digits, year down to second.
        DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());

        map.put("id", comment.getId());
        map.put("content", comment.getContent());

        // created_on and updated_on are left out of the map when null.
        if (comment.getCreated() != null) {
            map.put("created_on", timestampFormat.format(locale.shiftTimeZone(comment.getCreated())));
        }

        if (comment.getUpdated() != null) {
            map.put("updated_on", timestampFormat.format(locale.shiftTimeZone(comment.getUpdated())));
        }

        // created_user is set only when the user has an id.
        if (comment.getCreatedUser() != null && comment.getCreatedUser().getId() != null) {
            Map<String, Object> createdUser = new HashMap<String, Object>();
            user2map(comment.getCreatedUser(), createdUser);
            map.put("created_user", createdUser);
        }

        return map;
    }

    private final UserSession getUserSession()
    {
        // The session, space and request are looked up from the Seasar container on every call, so
        // they reflect the current request.
        return (UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class);
    }

    private final Space getCurrentSpace()
    {
        return ((BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class)).getSpace();
    }

    private final String getSpaceUrl()
    {
        return ServletUtil.getBaseUrl(SingletonS2ContainerFactory.getContainer().getRequest()).toString();
    }

    /**
     * 与えられたオブジェクトがNULLの場合は空文字列、それ以外の場合はtoString()した文字列を返す。
     */
    private final String emptyStringIfNull(Object o)
    {
        if (o == null) {
            return "";
        } else {
            return o.toString();
        }
    }

    /**
     * 与えられたキーからメッセージを解決する。
     * 
     * @param key
     *            キー
     * @param args
     *            メッセージに埋め込む値
     * @return メッセージ
     */
    private final String getText(String key, Object... args)
    {
        TextProvider text = getTextProvider();
        // The varargs are passed to the text provider as a List.
        return text.getText(key, Arrays.asList(args));
    }

    private final boolean isValidStatusId(Integer statusId)
    {
        // Valid status ids are 1 to 4 inclusive.
        return statusId != null && statusId >= 1 && statusId <= 4;
    }

    private final boolean isValidIsueKey(String issueKey)
    {
        if (issueKey == null) return false;
        // The whole key must match PATTERN_ISSUE_KEY, not just a part of it.
        Matcher m = PATTERN_ISSUE_KEY.matcher(issueKey);
        return m.matches();
    }

    private final boolean isValidVersionName(String name)
    {
        // The name must not be null. The length must be 1 to 40 characters inclusive.
        return name.length() >= 1 && name.length() <= 40;
    }

    private final boolean isValidComponentName(String name)
    {
        return name.length() >= 1 && name.length() <= 40;
    }

    private final boolean isValidIssueTypeName(String name)
    {
        // Issue type names are limited to 1 to 20 characters.
        return name.length() >= 1 && name.length() <= 20;
    }

    private String getEntryToString(Map<String, Object> map, String key)
    {
        // A missing key and a null value both give null.
        if (map == null || key == null || !map.containsKey(key)) return null;
        Object o = map.get(key);
        if (o == null) return null;
        return o.toString();
    }

    private byte[] getEntryToByteArray(Map<String, Object> map, String key)
    {
        if (map == null || key == null || !map.containsKey(key)) return null;
        Object o = map.get(key);
        // Values that are not byte arrays give null.
        if (o instanceof byte[]) return (byte[]) o;
        return null;
    }

    private final boolean hasValue(Object o)
    {
        // A whitespace-only string counts as a value; only null and "" do not.
        return o != null && StringUtils.isNotEmpty(o.toString());
    }

    private final String getRealPath(String path)
    {
        return SingletonS2ContainerFactory.getContainer().getServletContext().getRealPath(path);
    }

    private final String formatVersionReferenceDate(Version v)
    {
        // Versions without a reference date give "". Otherwise the date is written as eight
        // digits, yyyyMMdd.
        if (v.getReferenceDate() == null) return "";
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return dateFormat.format(v.getReferenceDate());
    }

    private final Map<String, Object> getUserIcon(User user)
    {
        File iconFile = null;
        byte[] data = new byte[0];
        String contentType = null;
        // Icons whose path starts with "icons/" are read from the web application's own directory.
        // Only other icons come from S3 or the local icon directory, depending on useS3Icon.
        if (user.getIcon().startsWith("icons/")) {
            iconFile = new File(getRealPath("/" + user.getIcon()));
            contentType = ImageUtils.getContentType(ImageUtils.createImageInputStream(iconFile));
        } else if (useS3Icon) {
            log.debug("[S3-IMAGE] download from s3.");
            MutablePair<File, String> imageData = loadUserIconFromS3(user);
            iconFile = imageData.getLeft();
            // The right value of the pair holds the content type.
            contentType = imageData.getValue();
        } else {
            MutablePair<File, String> imageData = loadUserIconFromLocal(user);
            iconFile = imageData.getLeft();
            contentType = imageData.getValue();
        }

        // With no readable file, or when reading fails, "data" stays an empty byte array rather
        // than null. An IOException is only logged.
        if (iconFile != null && iconFile.canRead()) {
            try {
                data = FileUtils.readFileToByteArray(iconFile);
            } catch (IOException e) {
                log.error(e, e);
            }
        }

        Map<String, Object> ret = new HashMap<>(3);
        ret.put("id", user.getId());
        ret.put("content_type", contentType);
        ret.put("data", data);

        LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());
        ret.put("updated_on", new SimpleDateFormat("yyyyMMddHHmmss").format(locale.shiftTimeZone(user.getUpdated())));

        return ret;
    }

    private final MutablePair<File, String> loadUserIconFromLocal(User user)
    {
        File iconFile = null;
        String contentType = null;

        File iconDir = spaceResourceLocatorService.getUserIconDirectory(user.getSpaceId());
        // ユーザーIDの後に "." が続くファイルのみを対象とする
        File[] files = iconDir.listFiles((file, name) -> name.toLowerCase().startsWith(user.getId() + "."));
        // Only a single match is used. With no match or several, the file and content type stay
        // null and the caller returns empty data.
        if (files != null && files.length == 1) {
            iconFile = files[0];
            contentType = ImageUtils.getContentType(ImageUtils.createImageInputStream(iconFile));
        }
        
        MutablePair<File, String> data = new MutablePair<>(iconFile, contentType);
        return data;
    }
    private final MutablePair<File, String> loadUserIconFromS3(User user)
    {
        // The MD5 hex of the space id's binary digits keys both the S3 prefix and the temp
        // directory; for example, space id 5 hashes the string "101".
        String spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(user.getSpaceId()));
        // The trailing '.' keeps user 1 from matching the object of user 12, such as "12.png".
        String prefix = spaceResourceLocatorService.getUserIconS3Key(spaceHash) + '/' + user.getId() + '.';
        S3ObjectSummary s3ObjectSummary = s3DownloadSupport.getLatestS3ObjectSummary(prefix);
        S3Object obj = s3DownloadSupport.getS3Object(s3ObjectSummary);
        
        // The downloaded icon goes to the space's temp directory, named by the user id alone.
        String path = spaceResourceLocatorService.getTempDirectory(spaceHash).getAbsolutePath() + File.separator + user.getId(); 
        File iconFile = s3DownloadSupport.getFile(obj, path);
        
        MutablePair<File, String> data = new MutablePair<>(iconFile, obj.getObjectMetadata().getContentType());
        
        return data;
    }

    protected List<Map<String, Object>> getIssueCustomFields(Issue issue)
    {
        List<Map<String, Object>> customFields = new ArrayList<>();

        // アトリビュートを取得する
        List<AttributeValue> attrValues = attributeService.getAttributeValues(issue.getId());

        // 課題種別に対応するアトリビュートを取得する
        List<AttributeDef> attrList = attributeService.getAttributesByIssueTypeId(issue.getProjectId(), issue.getIssueTypeId());

        for (AttributeDef def : attrList) {
            Map<String, Object> customField = new HashMap<>();
            CustomFieldUIType uiType = CustomFieldUIType.create(def);
            // アトリビュートの設定
            customField.put("id", def.getId());
            customField.put("name", def.getLabel());
            customField.put("type_id", uiType.getId());
            customField.put("description", def.getDescription());
            customField.put("required", def.isRequired());

            // カスタムフィールドの値を設定する
            AttributeValue attributeValue = findAttributeValue(attrValues, def);
            AttributeType type = AttributeType.get(def.getAttributeTypeId());
            // LIST definitions must be ListAttributeDef. The value may be null when the issue has
            // none; then the items are empty and other_text is left out.
            if (type == AttributeType.LIST) {
                List<Map<String, Object>> items = new ArrayList<>();
                ListAttributeValue listAttrValue = (ListAttributeValue) attributeValue;
                ListAttributeDef listAttrDef = (ListAttributeDef) def;
                // アイテムの一覧を取得する
                items.addAll(getCustomFieldItems(listAttrValue, listAttrDef));
                // other_text is sent only when the value has one and the UI type allows it.
                if (listAttrValue != null && listAttrValue.hasOtherText() && uiType.canOtherText()) {
                    // その他のカスタムフィールド値が存在する場合、情報をセットする
                    customField.put("other_text", listAttrValue.getOtherText());
                }

                customField.put("allow_input", listAttrDef.isAllowInput());
                customField.put("values", items);
            } else {
                // 文字列から値を取得する
                String value = getCustomFieldValue(type, attributeValue);
                customField.put("value", value);
            }
            // カスタムフィールドの一覧に追加
            customFields.add(customField);
        }
        return customFields;
    }

    /**
     * カスタムフィールドの値を取得する
     * 
     * @param type
     *            カスタムフィールドのタイプ
     * @param attributeValue
     *            取得するカスタムフィールドの値
     * @return カスタムフィールドの値
     */
    private String getCustomFieldValue(AttributeType type, AttributeValue attributeValue)
    {
        // A missing value is sent as "" rather than null.
        if (attributeValue == null) return "";

        if (type == AttributeType.DATE) {
            // 日付の場合
            String value = attributeValue.getTextValue();

            // 日付フォーマットを変更
            return XmlRpcUtil.toApiCustomFieldDateFormat(value);
        } else {
            return attributeValue.getTextValue();
        }
    }

    /**
     * カスタムフィールドのアイテムを取得する
     * 
     * @param listAttrValue
     *            カスタムフィールドの値
     * @param listAttrDef
     *            カスタムフィールド
     * @return カスタムフィールドのアイテム
     */
    protected List<Map<String, Object>> getCustomFieldItems(ListAttributeValue listAttrValue, ListAttributeDef listAttrDef)
    {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        if (listAttrValue == null) {
            return items;
        }

        // リスト系の属性値（ID）を取得
        List<Integer> identities = listAttrValue.getIdentities();
        // リスト系の属性一覧を取得
        Map<Integer, ListItem> listItemMap = listAttrDef.getItemMap();
        for (Integer id : identities) {
            Map<String, Object> itemMap = new HashMap<String, Object>();
            ListItem item = listItemMap.get(id);
            // Ids missing from the definition's item map are skipped, so the result can be shorter
            // than the stored ids.
            if (item == null) {
                // 対応する属性がない場合は、スキップ
                continue;
            }
            itemMap.put("id", item.getId());
            itemMap.put("name", item.getLabel());
            items.add(itemMap);
        }

        return items;
    }

    /**
     * アトリビュートの定義（{@link AttributeDef}）に対応するアトリビュートの値（{@link AttributeValue}）を取得する。
     * 
     * @param values
     *            アトリビュートの値（{@link AttributeValue}）一覧
     * @param def
     *            アトリビュートの定義（{@link AttributeDef}）
     * @return 対応する {@link AttributeValue}。対応する {@link AttributeValue} が存在しない場合はnull。
     */
    protected AttributeValue findAttributeValue(List<AttributeValue> values, AttributeDef def)
    {
        for (AttributeValue value : values) {
            // intValue() compares numbers. Comparing the Integer objects with == could fail for
            // values outside the boxed cache.
            if (value.getAttributeId().intValue() == def.getId().intValue()) {
                return value;
            }
        }

        return null;
    }

    /**
     * API用のカスタムフィールドの値を、課題作成、及び課題更新で使用できるアトリビュートの値（{@link AttributeValue}）に変換する。
     * 
     * @param issue
     *            アトリビュートを取得する課題。
     * @param issueMap
     *            課題のフィールド値。「custom_fields」が存在しない場合は省略する。
     * @return アトリビュートの値（{@link AttributeValue}）一覧
     */
    protected List<AttributeValue> convertAttributeValues(Issue issue, Map<String, Object> issueMap)
    {
        // 課題の更新や登録時の場合、custom_fields値を取得する
        Object customFieldsObj = issueMap.get("custom_fields");
        // 配列要素を取得する
        Object[] customFieldsValues = XmlRpcUtil.object2Array(customFieldsObj);
        // リクエストのカスタムフィールドの値を取得する
        List<AttributeValue> requestValues = getRequestAttributeValues(customFieldsValues);

        // 課題種別に対応するアトリビュートの定義を取得する
        Map<Integer, AttributeDef> attributeMap = attributeService.getAttributeMap(issue.getProjectId(), issue.getIssueTypeId());

        // 課題更新時の場合、カスタムフィールドの値を取得する
        List<AttributeValue> updatedValues = getUpdateAtributeValues(issue);

        // 取得したカスタムフィールドの値を、リクエストのカスタムフィールドの値とマージする
        List<AttributeValue> mergedValues = mergeAttributeValues(attributeMap, requestValues, updatedValues);

        // カスタムフィールドのバリデーションを行う
        validateCustomField(attributeMap, mergedValues);

        // Validation runs on the merged list, so on update a required field already stored
        // satisfies the check without being sent again.
        return mergedValues;
    }

    /**
     * カスタムフィールドの値を取得する
     * 
     * @param issue
     *            課題
     */
    protected List<AttributeValue> getUpdateAtributeValues(Issue issue)
    {
        // 課題IDが無い場合は、カスタムフィールドの値は無し
        Integer issueId = issue.getId();
        // An issue without an id has no stored values, so only the request's values are merged.
        if (issueId == null) {
            return new ArrayList<AttributeValue>();
        }
        // This is a copy because mergeAttributeValues removes and adds entries in this list, and
        // the service's list must not change.
        return new ArrayList<AttributeValue>(attributeService.getAttributeValues(issue.getId()));
    }

    /**
     * 取得したカスタムフィールドの値を、リクエストのカスタムフィールドの値とマージする
     * 
     * @param attributeMap
     *            アトリビュートの定義
     * @param requestValues
     *            リクエストのカスタムフィールドの値
     * @param updatedValues
     *            取得したカスタムフィールドの値
     * @return マージしたカスタムフィールドの値
     */
    protected List<AttributeValue> mergeAttributeValues(Map<Integer, AttributeDef> attributeMap, List<AttributeValue> requestValues, List<AttributeValue> updatedValues)
    {
        // Matches are collected first and removed after the loop. A request value replaces the
        // stored value with the same attribute id. Stored values the request does not mention are
        // kept, and the request values are appended after them.
        List<AttributeValue> removeValues = new ArrayList<AttributeValue>();
        for (final AttributeValue requestValue : requestValues) {
            // リクエストで送信された属性に対応する登録済みの属性値を取得する
            AttributeValue duplicateValue =
                    (AttributeValue) CollectionUtils.find(updatedValues, new Predicate() {
                        public boolean evaluate(Object object) {
                            AttributeValue value = (AttributeValue) object;
                            return requestValue.getAttributeId().equals(value.getAttributeId());
                        }
                    });
            if (duplicateValue != null) {
                // 属性値を更新する
                removeValues.add(duplicateValue);
            }
        }
        // 更新の属性値を削除する
        updatedValues.removeAll(removeValues);
        // 属性値を追加する
        updatedValues.addAll(requestValues);

        for (AttributeValue value : updatedValues) {
            // アトリビュートのフィールド名、アトリビュートの属性バージョンを設定する
            AttributeDef def = attributeMap.get(value.getAttributeId());
            // The field name is "field_" plus the attribute id, for example "field_7". The
            // attribute version is the definition's update time in milliseconds.
            value.setFieldName("field_" + value.getAttributeId());
            value.setAttributeVersion(def.getUpdated().getTime());
        }
        return updatedValues;
    }

    /**
     * APIのリクエストから送信されたカスタムフィールドの値を属性の値（{@link AttributeValue}）に変換する。
     * 
     * @param customFieldsValues
     *            課題のフィールド値。「custom_fields」が存在しない場合は省略する。
     * @return アトリビュートの値（{@link AttributeValue}）一覧
     */
    protected List<AttributeValue> getRequestAttributeValues(Object[] customFieldsValues)
    {
        List<AttributeValue> attributeValues = new ArrayList<AttributeValue>();

        // Entries that are not maps are skipped. So are entries whose "id" is missing or not an
        // integer, and entries with an unknown attribute.
        for (Object customFieldObj : customFieldsValues) {
            if (customFieldObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> customFieldMap = (Map<String, Object>) customFieldObj;
                Integer attributeId =
                        XmlRpcUtil.string2integer(getEntryToString(customFieldMap, "id"));
                if (attributeId == null) {
                    continue;
                }
                Attribute attribute = attributeService.getAttribute(attributeId);
                if (attribute == null) {
                    continue;
                }

                // API用の形式を属性の値（{@link AttributeValue}）に変換する
                CustomFieldValueConverter converter = CustomFieldValueConverterFactory.create(attribute);
                AttributeValue value = converter.convert(customFieldMap);
                // 属性値のフィールド名を設定する
                value.setFieldName("field_" + attribute.getId());
                attributeValues.add(value);
            }
        }

        return attributeValues;
    }

    /**
     * カスタムフィールドのバリデーションを実行する
     * 
     * @param attributeMap
     *            カスタムフィールド
     * @param attributes
     *            カスタムフィールドの値
     */
    protected void validateCustomField(Map<Integer, AttributeDef> attributeMap, List<AttributeValue> attributes)
    {
        // 値が指定されていないと登録できない必須のアトリビュートに対して、アトリビュートの値が指定されるかの確認を行う
        for (final AttributeDef attributeDef : attributeMap.values()) {
            // A required attribute needs at least one value in the merged list, and none of its
            // values may carry a conversion error.
            if (attributeDef.isRequired()) {
                // 必須アトリビュートの定義に対応する、属性値を抽出する
                Collection<AttributeValue> values = CollectionUtils.select(attributes, new Predicate() {
                    public boolean evaluate(Object object) {
                        AttributeValue value = (AttributeValue) object;
                        return attributeDef.getId().equals(value.getAttributeId());
                    }
                });

                // API呼び出し形式だと、値が指定されていない場合、何も値がセットされないので、エラーとなる
                if (values.isEmpty()) {
                    throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.attribute.id", attributeDef.getId()));
                }

                // 変換エラーの確認
                CollectionUtils.forAllDo(values, new Closure() {
                    public void execute(Object input) {
                        AttributeValue value = (AttributeValue) input;
                        if (value.isConversionError()) {
                            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.attribute.id", attributeDef.getId()));
                        }
                    }
                });
            }
        }

        // 値が指定されているアトリビュートに対して、入力値の検証を行う
        AttributeValidationVisitor validator = new AttributeValidationVisitor(attributeMap);
        // One action collects errors for all values. This works because the first value with a
        // field error throws at once.
        ValidationAwareSupport action = new ValidationAwareSupport();
        for (AttributeValue value : attributes) {

            // Empty values skip the field validator.
            if (value.isValueEmpty()) {
                continue;
            }

            // 入力検証を行う
            value.accept(validator, action);

            // エラーが存在する場合は、エラーメッセージを返却する
            if (action.hasFieldErrors()) {
                // 最初のエラーのみを返す
                AttributeDef attributeDef = attributeMap.get(value.getAttributeId());
                // Only the first failing attribute is reported.
                throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.attributeId", attributeDef.getId()));
            }
        }
    }

    /**
     * API用のパラメータ（マップ形式）をアトリビュートの検索条件(Solr用)へ変換する。
     * 
     * @param projectId
     *            プロジェクトID
     * @param conditionMap
     *            API用のパラメータ（マップ形式）
     * @return アトリビュートの検索条件
     */
    protected List<AttributeQuery> createAttributeQueries(Integer projectId, Map<String, Object> conditionMap)
    {
        // アトリビュート定義を取得する
        Map<Integer, AttributeDef> attributeMap = attributeService.getAttributeMap(projectId);
        List<AttributeQuery> queries = new ArrayList<AttributeQuery>();

        // 配列要素を取得する
        Object[] customFieldsObj = XmlRpcUtil.object2Array(conditionMap.get("custom_fields"));
        // 条件フィールドを取得する
        for (Object customFieldObj : customFieldsObj) {
            if (customFieldObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> customFieldMap = (Map<String, Object>) customFieldObj;
                // アトリビュートIDを取得する
                if (!customFieldMap.containsKey("id")) continue;
                // The id is read through toString, so both numbers and strings are accepted.
                Integer id = XmlRpcUtil.string2integer(customFieldMap.get("id").toString());
                if (id == null) continue;
                // アトリビュート定義を取得する
                AttributeDef def = attributeMap.get(id);
                if (def == null) continue;

                // アトリビュートの検索条件(Solr用)へ変換する
                AttributeQuery query = createAttributeQuery(customFieldMap, def);
                if (query != null) {
                    // 検索条件から空条件を除外して追加
                    queries.add(query);
                }
            }
        }
        return queries;
    }

    /**
     * API用のカスタムフィールドの検索条件を属性の検索条件（{@link AttributeQuery}）に変換する。
     * 
     * @param customFieldMap
     *            API用のカスタムフィールドの検索条件
     * @param def
     *            アトリビュートの定義
     * @return アトリビュートの検索条件（{@link AttributeQuery}）。空条件又は変換できないような条件である場合は、<code>null</code>。
     */
    protected AttributeQuery createAttributeQuery(Map<String, Object> customFieldMap, AttributeDef def)
    {
        Integer id = def.getId();
        AttributeType type = AttributeType.get(def.getAttributeTypeId());
        Long attributeTime = def.getUpdated().getTime();

        if (type == AttributeType.TEXT) {
            // 値を取得する
            String[] values = XmlRpcUtil.object2stringArray(customFieldMap.get("values"));
            // TEXT conditions without values are left out of the search.
            if (ArrayUtils.isEmpty(values)) {
                // 値が未指定の場合、検索条件から除外する
                return null;
            }
            return type.createQuery(id, attributeTime, values);

        } else if (type == AttributeType.NUMERIC) {
            // キーが存在しない場合、未指定として扱う
            String min = customFieldMap.containsKey("min") ? customFieldMap.get("min").toString() : null;
            String max = customFieldMap.containsKey("max") ? customFieldMap.get("max").toString() : null;
            String[] origin = {min, max};
            return type.createQuery(id, attributeTime, origin);

        } else if (type == AttributeType.DATE) {
            // API用の日付フォーマットを内部用フォーマットへ変更する
            String min = customFieldMap.containsKey("min") ? customFieldMap.get("min").toString() : null;
            String max = customFieldMap.containsKey("max") ? customFieldMap.get("max").toString() : null;
            // Both bounds are converted from the API date format to the internal one; a missing
            // bound is passed as null.
            String[] origin = {XmlRpcUtil.toSystemCustomFieldDateFormat(min), XmlRpcUtil.toSystemCustomFieldDateFormat(max)};
            return type.createQuery(id, attributeTime, origin);
        } else if (type == AttributeType.LIST) {
            // 値を取得する(配列を保持している)
            // CAUTION: 検索条件の値が、空の場合、「未指定」として扱う
            String[] values = XmlRpcUtil.object2stringArray(customFieldMap.get("values"));
            // その他のアイテムを検索対象とするフラグ
            boolean otherText = customFieldMap.containsKey("other_text") ? Boolean.valueOf(customFieldMap.get("other_text").toString()) : false;
            // 未設定のアイテムを検索対象とするフラグ
            boolean unset = customFieldMap.containsKey("unset") ? Boolean.valueOf(customFieldMap.get("unset").toString()) : false;

            // 条件値を構築する
            List<String> valueList = new ArrayList<String>(Arrays.asList(values));
            if (otherText) {
                // その他アイテムの場合、所定の値を追加する
                valueList.add(String.valueOf(Integer.MAX_VALUE));
            }
            if (unset) {
                // 未設定の場合も、所定の値を追加する
                valueList.add(String.valueOf(-1));

            }
            String[] newValues = valueList.toArray(new String[valueList.size()]);
            // The condition is dropped only when there are no values, no other_text and no unset.
            // For example, values [] with other_text true gives ["2147483647"].
            if (ArrayUtils.isEmpty(newValues) && !unset) {
                // 値が未指定の場合、検索条件から除外する
                return null;
            }

            return type.createQuery(id, attributeTime, newValues);

        } else {
            // Types other than TEXT, NUMERIC, DATE and LIST throw rather than being ignored.
            throw new IllegalArgumentException("not supported attribute def:" + def.getAttributeTypeId());
        }

    }

    /**
     * API用のソートキーをアトリビュートのソートキーへ変換する。
     * 
     * @param sort
     *            ソートキー（例：custom_field_1）
     * @return ソートキー（例：attribute_1）
     */
    protected String toSystemAttributeSortName(String sort)
    {
        // The whole key is lowercased first and only the start is anchored: "Custom_Field_3" gives
        // "attribute_3", and "custom_field_3x" gives "attribute_3x". Other keys are returned
        // lowercased.
        return sort.toLowerCase().replaceAll("^custom_field_(\\d+)", "attribute_$1");
    }

    /**
     * 親課題のバリデーション。
     * 
     * @param parentIssue
     *            親課題
     */
    private void validateParentIssue(Integer projectId, Issue parentIssue)
    {
        // The parent must exist and belong to the same project, and must not itself have a parent,
        // so nesting stays one level deep.
        if (parentIssue == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.notFoundParentIssue"));
        }
        if (!parentIssue.getProjectId().equals(projectId)) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.parentIssueInNotSameProject"));
        }
        if (parentIssue.getParentIssueId() != null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalidParentIssue"));
        }
    }

}
