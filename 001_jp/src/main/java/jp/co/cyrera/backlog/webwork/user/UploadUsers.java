/*
 * Imports users into the current space in bulk from an uploaded CSV file, in two rounds.
 * previewAjax checks the file's shape and reads it. It turns each row into an UploadUser,
 * validates it, and sends every row back as JSON with its field errors, saving nothing. uploadAjax
 * takes the rows back as JSON, rebuilds and revalidates them, and calls UserService.create only
 * when no row has an error. Validation reuses the EditUser validators plus a set of known user ids
 * that grows as rows pass, so ids repeated inside one file are caught as well as ids already in
 * the space.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.validator.ActionValidatorManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.dto.RecordCountRuntimeException;
import jp.co.cyrera.backlog.entity.Role;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.JsonToUserConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.UserActionMixin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.seasar.extension.csv.CsvReader;
import org.seasar.extension.csv.impl.CsvIterator;
import org.seasar.extension.csv.impl.tk.TkCsvFactory;
import org.seasar.extension.dataset.DataRow;
import org.seasar.extension.dataset.DataTable;
import org.seasar.extension.dataset.impl.CsvTableReader;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class UploadUsers extends BaseAction implements UserActionMixin {
    private static final long serialVersionUID = -8090378564413233252L;

    /**
     * Role names accepted in the ROLE_TYPE column; getRoleTypeByName maps them to Role groups, and
     * both "developer" and "normal-user" give the developer group.
     */
    public static final String ROLE_NAME_ADMIN = "admin";
    public static final String ROLE_NAME_DEVELOPER_OLD = "developer";
    public static final String ROLE_NAME_DEVELOPER = "normal-user";
    public static final String ROLE_NAME_REPORTER = "reporter";
    public static final String ROLE_NAME_VIEWER = "viewer";
    public static final String ROLE_NAME_GUEST_REPORTER = "guest-reporter";
    public static final String ROLE_NAME_GUEST_VIEWER = "guest-viewer";
    public static final String TEMPLATE_PATH = "/template/csv/UpdateUsers_template.csv";

    /**
     * Largest number of data rows validateFileFormat accepts, not counting the header line.
     */
    private static final int MAX_USERS_IN_FILE = 100;
    private static final String JP_DEFAULT_ENCODING = "Windows-31J";
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Requested character set for reading the CSV; getEncoding honours it only for users whose
     * language is Japanese.
     */
    private String encoding = JP_DEFAULT_ENCODING;
    private UserService userService;
    private File file;
    /**
     * Role options keyed by role type, loaded once per action instance by getRoleTypes.
     */
    private Map<Integer, Option> roleTypes;

    /**
     * Returns the requested encoding for Japanese-language users and UTF-8 for everyone else, so a
     * request for Windows-31J from an English-language user is read as UTF-8.
     */
    public String getEncoding() {

        if (isSettingJapanese())
            return encoding;
        else
            return DEFAULT_ENCODING;
    }

    @RequestParam
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public File getFile() {
        return file;
    }

    @RequestParam
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Shows the upload page; a user who may not create users gets the not-found result rather than
     * a permission error.
     */
    public String execute() throws Exception {
        if (!authorizationService.canCreateUser(getLoginUser())) {
            return "error.notfound";
        }
        clearCurrentProject();
        return SUCCESS;
    }

    /**
     * Streams the CSV template from the web application's real path after the same create-user
     * permission check; NONE is returned because the response is written directly.
     */
    public String downloadCsv() throws Exception {
        if (!authorizationService.canCreateUser(getLoginUser())) {
            return "error.notfound";
        }
        HttpServletResponse response = ServletActionContext.getResponse();
        HttpServletRequest request = ServletActionContext.getRequest();
        DownloadHelper support = new DownloadHelper(request, response);
        File file = new File(ServletActionContext.getServletContext().getRealPath
                (TEMPLATE_PATH));
        support.download(file);
        return NONE;
    }

    /**
     * Parses and validates the uploaded CSV and returns every row with its errors as JSON; nothing
     * is saved here.
     */
    public String previewAjax() throws Exception {
        User loginUser = getLoginUser();

        if (!authorizationService.canCreateUser(getLoginUser())) {
            log.info("権限のないユーザがユーザを登録しようとしました user.id=" + loginUser.getId() + "]");
            AjaxHelper.responseForbidden();
            return NONE;
        }
        // A missing, absent or empty upload is reported as a required-file error against the
        // "file" field.
        if (file == null || !file.exists() || file.length() == 0) {
            AjaxHelper.responseJson(errorsToJson("file", getText("err.required.file")).build());
            return NONE;
        }
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes.
        if (file.length() > 10 * 1024 * 1024) {
            AjaxHelper.responseJson(errorsToJson("file", getText("err.contentLength")).build());
            return NONE;
        }

        String encoding = getEncoding();
        // The shape check runs before the data table is built, so too many rows or a row without
        // exactly four columns is reported as one file error instead of per-row errors.
        try {
            validateFileFormat(file, encoding);
        } catch (InvalidFileException e) {
            AjaxHelper.responseJson(errorsToJson("file", getText(e.getErrorCode(), e.getArguments())).build());
            return NONE;
        }

        // The same encoding is used for the check and for the read, so both see the same rows.
        DataTable dataTable = readUserData(file, encoding);
        List<UploadUser> uploadUsers = createUsers(dataTable);

        clearCurrentProject();

        AjaxHelper.responseJson(usersToJson(uploadUsers).build());
        return NONE;
    }

    /**
     * Second round: the client posts the previewed rows back as JSON, every row is revalidated,
     * and users are created only if all of them pass.
     */
    public String uploadAjax() throws Exception {
        JSONObject requestJson = AjaxHelper.getRequestJson();

        User loginUser = getLoginUser();
        if (!authorizationService.canCreateUser(loginUser)) {
            log.info("権限のないユーザがユーザを登録しようとしました user.id=" + loginUser.getId() + "]");
            AjaxHelper.responseForbidden();
            return NONE;
        }

        List<UploadUser> uploadUsers = null;
        // Any failure turning the request into users, such as a missing "users" key or a
        // non-numeric lineNumber or roleType, is answered with a bad request.
        try {
            uploadUsers = jsonToUsers(requestJson);
        } catch (Exception e) {
            log.info("リクエストを ユーザ オブジェクトに変換出来ませんでした。", e);
            AjaxHelper.responseBadRequest();
            return NONE;
        }

        List<User> users = new ArrayList<User>(uploadUsers.size());

        boolean hasError = false;
        // Rows are still collected after an error so the error response can list every failing row
        // at once.
        for (UploadUser uploadUser : uploadUsers) {
            users.add(uploadUser);
            if (uploadUser.hasErrors()) {
                hasError = true;
            }
        }

        // All-or-nothing: one failing row means no user is created.
        if (hasError) {
            AjaxHelper.responseJson(errorsToJson(uploadUsers).build());
            return NONE;
        }

        try {
            userService.create(getCurrentSpace(), users, getLoginUser());
        } catch(RecordCountRuntimeException e) {
            Object userLimit = 0;
            if (e.getArgs() != null && e.getArgs().size() >= 2) { 
                userLimit = e.getArgs().get(1);
            }
            String message = getText("err.uploadUsers.limitation.package", String.valueOf(userLimit));
            AjaxHelper.responseJson(JsonBuilder.json(
                    JsonBuilder.property("errorMessage", message)).build());
            return NONE;
        }
        clearCurrentProject();

        // Success is reported both as JSON and as a flash message with the number of created
        // users, and the created users are then stored in the session for tracking.
        Json response = json(property("result", "success"));
        AjaxHelper.responseJson(response.build());
        setFlashMessage(getText("msg.uploadUsers.complete", String.valueOf(users.size())));

        storeAddedMultipleUserToSession(this, users);

        return SUCCESS;
    }

    /**
     * Builds {"errors": [...]} with one entry per field error of each failing row, tagged with
     * that row's line number so the client can point at it.
     */
    private Json errorsToJson(List<UploadUser> users) {
        JsonArray errors = array();
        for (UploadUser user : users) {
            if (user.hasErrors()) {
                List<KeyValue> errorList = user.getErrorFieldList();
                for(KeyValue o : errorList ) {
                    String fieldName = (String)o.getKey();
                    String message = (String)o.getValue();

                    errors.add(json(
                            property("lineNumber", user.getLineNumber()),
                            property("fieldName", fieldName),
                            property("message", message)
                    ));
                }
            }
        }
        return json(
                property("errors", errors)
        );
    }

    /**
     * Builds the same {"errors": [...]} shape for a single error not tied to a row, such as a
     * problem with the whole file.
     */
    private Json errorsToJson(String fieldName, String message) {
        JsonArray errors = array();
        errors.add(json(
                property("fieldName", fieldName),
                property("message", message)
        ));
        return json(
                property("errors", errors)
        );
    }

    /**
     * Rebuilds UploadUsers from the posted "users" array, validating each against one shared id
     * set so duplicates across rows are found; if "users" is not an array, an empty list is
     * returned.
     */
    private List<UploadUser> jsonToUsers(JSONObject json) throws JSONException, ParseException {
        List<UploadUser> users = new ArrayList<UploadUser>();
        Set<String> userIds = getCurrentUserIds();

        Object o = json.get("users");
        if (o instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) o;
            JsonToUserConverter converter = new JsonToUserConverter();
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                Map<String, String> userMap = converter.createMap(jsonObj);
                // The line number sent back by the client is kept so errors still point at the
                // original CSV line.
                userMap.put("lineNumber", jsonObj.getString("lineNumber"));
                UploadUser uploadUser = mapToUser(userMap);
                validateUser(uploadUser, userIds);
                users.add(uploadUser);
            }
        }
        return users;
    }

    /**
     * Reads the whole CSV into a Seasar DataTable whose column names come from the header line,
     * which createUser relies on; the reader is closed even if parsing fails.
     */
    private final DataTable readUserData(File file, String encoding) throws Exception {
        final Reader reader = new InputStreamReader(new FileInputStream(file), encoding);
        try {
            CsvTableReader csvTableReader = new CsvTableReader(new TkCsvFactory().createReader(reader));
            return csvTableReader.read();
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Checks the raw CSV line by line: every line, header included, must have exactly four
     * columns, and at most MAX_USERS_IN_FILE lines may follow the header.
     */
    private void validateFileFormat(File file, String encoding) throws InvalidFileException, IOException {
        Reader reader = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            reader = new InputStreamReader(in, encoding);
            CsvReader csvReader = new TkCsvFactory().createReader(reader);

            CsvIterator iterator = new CsvIterator(csvReader);
            int count = 0;
            String[] headerCols = null;
            while (iterator.hasNext()) {
                // The count includes the header, so after the header and 100 data rows count is
                // 101, and only a further line makes 101 > 100 true.
                if (count > MAX_USERS_IN_FILE) {
                    // 上限件数を超えたらエラー
                    throw new InvalidFileException("err.tooManyUsers", MAX_USERS_IN_FILE);
                }
                String[] cols = iterator.nextLine();
                if(headerCols == null) {
                    headerCols = cols;
                }
                if (cols == null || cols.length != 4) {
                    // The offending line is shown back to the user, so it is HTML-escaped and cut
                    // to 100 characters; the message key depends on the user's language and
                    // carries the row index.
                    String line = StringEscapeUtils.escapeHtml(StringUtils.join(cols, ","));
                    line = StringUtils.substring(line, 0, 100);

                    throw new InvalidFileException(isSettingJapanese() ? "err.invalidFile.jp" :
                            "err.invalidFile.notjp", iterator.getRowIndex(), line);
                }

                count++;
            }
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Carries a message key and its arguments from validateFileFormat to previewAjax, which passes
     * both to getText.
     */
    class InvalidFileException extends Exception {
        private static final long serialVersionUID = -5648719735054165146L;

        private String errorCode;
        private Object[] arguments;

        public InvalidFileException(String errorCode, Object... arguments) {
            this.errorCode = errorCode;
            this.arguments = arguments;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public List<Object> getArguments() {
            return Arrays.asList(arguments);
        }
    }

    final List<UploadUser> createUsers(DataTable dataTable) {
        int size = dataTable.getRowSize();
        List<UploadUser> uploadUsers = new ArrayList<UploadUser>(dataTable.getRowSize());
        Set<String> userIds = getCurrentUserIds();
        for (int i = 0; i < size; i++) {
            UploadUser uploadUser = createUser(dataTable.getRow(i));
            uploadUser.setLineNumber(i + 2);
            validateUser(uploadUser, userIds);
            uploadUsers.add(uploadUser);
        }
        return uploadUsers;
    }

    /**
     * Maps the four CSV columns to a User; an unknown role name becomes role type -1, while the
     * raw text is kept as the original role type for display.
     */
    private final UploadUser createUser(DataRow row) {
        User user = new User();
        user.setSpaceId(getCurrentSpaceId());
        user.setUserId((String) row.getValue("USER_ID"));
        user.setName((String) row.getValue("NAME"));
        user.setMailAddress((String) row.getValue("MAIL_ADDRESS"));
        String roleName = (String) row.getValue("ROLE_TYPE");
        int roleType = getRoleTypeByName(roleName);
        user.setRoleType(roleType);

        UploadUser uploadUser = new UploadUser(user);
        uploadUser.setOriginalRoleType(roleName);
        return uploadUser;
    }

    private void validateUser(UploadUser uploadUser, Set<String> userIds) {
        // The EditUser validators for the "EditUserAdd" context are reused, so each row
        // follows the same rules as adding a single user.
        final String validatorActionContext = "EditUserAdd";
        // The validator action is fetched from the Seasar container and given this row as its user
        // before the validators run.
        final EditUser validatorAction = getValidatorAction();
        validatorAction.setUser(uploadUser);

        try {
            ActionValidatorManager.validate(validatorAction, validatorActionContext);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(e, e);
            }
            // Validator failures are not row errors; they abort the whole preview or upload.
            throw new RuntimeException(e);
        }

        // Only the first message of each field is kept on the row.
        if (validatorAction.getFieldErrors().size() > 0) {
            final Map<String, List<String>> errors = validatorAction.getFieldErrors();
            for (Map.Entry<String, List<String>> e : errors.entrySet()) {
                String errorField = e.getKey();
                List<String> errorValue = e.getValue();
                uploadUser.addErrorField(errorField, errorValue.get(0));
            }
        } else {
            // The duplicate check runs only for rows that passed the validators; a passing id is
            // added to the set, so a later row with the same id, or one already in the space, gets
            // a duplicate error on user.userId.
            String userId = uploadUser.getUserId();
            if (userIds.contains(userId)) {
                String message = getText("err.updateUsers.csvValidate.userid.duplicate", userId);
                uploadUser.addErrorField("user.userId", message);
            } else {
                userIds.add(userId);
            }
        }
    }

    /**
     * Ids of the space's available users, returned in a new mutable set that validateUser extends
     * as rows pass; each caller gets its own set.
     */
    private Set<String> getCurrentUserIds() {
        List<User> users = userService.getAvailableUsers(getCurrentSpaceId());
        Set<String> ret = new HashSet<String>(users.size());
        for (User u : users) {
            ret.add(u.getUserId());
        }
        return ret;
    }

    /**
     * Builds an UploadUser from one posted row map; roleType arrives as a number and, when
     * present, its text is also kept as the original role type.
     */
    private UploadUser mapToUser(Map<String, String> map) {
        User user = new User();
        user.setSpaceId(getCurrentSpaceId());
        String roleType = null;
        if (map != null) {
            user.setUserId(map.get("userId"));
            user.setName(map.get("name"));
            user.setMailAddress(map.get("mailAddress"));
            if(map.get("roleType") != null){
                roleType = map.get("roleType");
                user.setRoleType(Integer.parseInt(roleType));
            }
        }

        UploadUser uploadUser = new UploadUser(user);
        // lineNumber is required here; a non-numeric value throws, and uploadAjax answers with a
        // bad request.
        uploadUser.setLineNumber(Integer.parseInt(map.get("lineNumber")));
        uploadUser.setOriginalRoleType(roleType);
        return uploadUser;
    }

    private EditUser getValidatorAction() {
        return (EditUser) SingletonS2ContainerFactory.getContainer().getComponent(EditUser.class);
    }

    /**
     * Returns -1 for any name not listed, including null.
     */
    private final int getRoleTypeByName(String roleName) {
        if (ROLE_NAME_ADMIN.equals(roleName))
            return Role.GROUP_ADMIN;
        else if (ROLE_NAME_DEVELOPER.equals(roleName) || ROLE_NAME_DEVELOPER_OLD.equals(roleName))
            return Role.GROUP_DEVELOPER;
        else if (ROLE_NAME_REPORTER.equals(roleName))
            return Role.GROUP_USER;
        else if (ROLE_NAME_VIEWER.equals(roleName))
            return Role.GROUP_VIEWER;
        else if (ROLE_NAME_GUEST_REPORTER.equals(roleName))
            return Role.GROUP_GUEST_REPORTER;
        else if (ROLE_NAME_GUEST_VIEWER.equals(roleName))
            return Role.GROUP_GUEST_VIEWER;
        return -1;
    }

    /**
     * Builds {"users": [...]} for the preview; a null or empty list gives an empty array.
     */
    private Json usersToJson(List<UploadUser> uploadUsers) {
        JsonArray<JsonBuilder> userArray = array();

        if (CollectionUtils.isNotEmpty(uploadUsers)) {
            for (UploadUser user : uploadUsers) {
                userArray.add(userToJson(user));
            }
        }
        return json(
                property("users", userArray)
        );
    }

    /**
     * Loaded lazily and cached on this instance, since userToJson asks for it once per row.
     */
    private Map<Integer, Option> getRoleTypes() {
        if (roleTypes == null) {
            roleTypes = RoleSupport.getRoleTypes(this);
        }
        return roleTypes;
    }

    /**
     * Serialises one row for the preview with its own errors; roleLabel uses the localised option
     * label when the role type is known and otherwise the raw text from the file, for example
     * "manager" for an unrecognised name.
     */
    private Json userToJson(UploadUser user) {
        Option role = getRoleTypes().get(user.getRoleType());
        JsonArray errors = array();
        if (user.hasErrors()) {
            List<KeyValue> errorList = user.getErrorFieldList();
            for(KeyValue o : errorList ) {
                String fieldName = (String)o.getKey();
                String message = (String)o.getValue();
                errors.add(json(
                        property("fieldName", fieldName),
                        property("message", message)
                ));
            }
        }
        Json json = json(
                property("lineNumber", user.getLineNumber()),
                property("userId", user.getUserId()),
                property("name", user.getName()),
                property("mailAddress", user.getMailAddress()),
                property("roleType", user.getRoleType()),
                property("roleLabel", role != null ? role.getLabel() : user.getOriginalRoleType()),
                property("errors", errors)
        );

        return json;
    }

    /**
     * Encodings offered in the page: Windows-31J, labelled Shift_JIS, only for Japanese-language
     * users, then UTF-8 for all users.
     */
    private List<KeyValue> getEncodingList() {
        ArrayList<KeyValue> list = new ArrayList<KeyValue>();
        if (isSettingJapanese())
            list.add(new DefaultKeyValue("Windows-31J", "Shift_JIS"));
        list.add(new DefaultKeyValue("UTF-8", "UTF-8"));
        return list;
    }

    /**
     * Static string form of the row limit, for use by views and messages.
     */
    public static String getMaxUsersInFile() {
        return String.valueOf(UploadUsers.MAX_USERS_IN_FILE);
    }

    /**
     * JSON array of {key, name} pairs built from getEncodingList for the encoding selector.
     */
    public String getEncodingsJson() {
        JsonArray encodings = array();
        for (KeyValue o : getEncodingList()) {
            String key = (String) o.getKey();
            String value = (String) o.getValue();
            encodings.add(json(
                    property("key", key),
                    property("name", value)
            ));
        }
        return encodings.build();
    }

    /**
     * Locale of the current space and login user, built on first use by isSettingJapanese.
     */
    private LocaleContext localeOfLoginUser = null;

    /**
     * True only when the locale's language key is "ja"; if LocaleUtil returns null, the lookup is
     * tried again on the next call.
     */
    public boolean isSettingJapanese() {
        if (localeOfLoginUser == null) {
            localeOfLoginUser = LocaleUtil.createLocaleContext(getCurrentSpace(), getLoginUser());
        }
        if (localeOfLoginUser != null && 
                    localeOfLoginUser.getLangKey() != null &&
                        localeOfLoginUser.getLangKey().equals("ja"))
            return true;
        else
            return false;
    }

    /**
     * A User plus what the preview needs: the role text as given, the CSV line number and the
     * field errors found during validation. As an inner class, each instance belongs to an
     * UploadUsers action.
     */
    public class UploadUser extends User {

        private String originalRoleType;

        public String getOriginalRoleType() {
            return originalRoleType;
        }

        public void setOriginalRoleType(String originalRoleType) {
            this.originalRoleType = originalRoleType;
        }

        private List<KeyValue> errorFieldList = new ArrayList<KeyValue>();

        private Integer lineNumber;
        /**
         * Copies user id, name, mail address and role type from the given user.
         */
        public UploadUser(User user) {
            setUserId(user.getUserId());
            setName(user.getName());
            setMailAddress(user.getMailAddress());
            setRoleType(user.getRoleType());
        }
        /**
         * Errors are kept in the order added, and the same field may appear more than once.
         */
        public void addErrorField(String errorField, String message) {
            errorFieldList.add(new DefaultKeyValue(errorField, message));
        }

        public List<KeyValue> getErrorFieldList() {
            return errorFieldList;
        }

        public boolean hasErrors() {
            return !errorFieldList.isEmpty();
        }

        public void setLineNumber(Integer lineNumber) {
            this.lineNumber = lineNumber;
        }

        public Integer getLineNumber() {
            return lineNumber;
        }
    }

}
