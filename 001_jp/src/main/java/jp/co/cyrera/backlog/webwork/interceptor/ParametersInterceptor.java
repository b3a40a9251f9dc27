/*
 * Copies request parameters onto the action's value stack before the action runs. A parameter is
 * bound only when its name passes a character and pattern filter and its first dotted segment is
 * declared bindable by a RequestParam annotation on the action's setter or getter. before() drives
 * the work: it reads the parameters, gets the allowed names for the action class from
 * extractBindablePropertyNames, and checks each key with acceptableName. Allowed-name lists are
 * kept per class in a static map shared by all instances until clearCache empties it.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.AroundInterceptor;
import com.opensymphony.xwork.interceptor.NoParameters;
import com.opensymphony.xwork.util.OgnlValueStack;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang3.StringUtils;

public class ParametersInterceptor extends AroundInterceptor {

  /**
   * Maps each action class to its bindable top-level names. Entries are filled lazily on first use
   * and shared across threads and interceptor instances.
   */
  private static final Map<Class<? extends Action>, List<String>> BINDABLE_PROPERTY_NAMES_CACHE = new ConcurrentHashMap<Class<? extends Action>, List<String>>();

  /**
   * The pattern is used with matches(), so the whole name must be letters or digits ending in
   * "Container". The star also lets the bare word "Container" match.
   */
  private static final String REGEX_CONTAINER = "^[a-zA-Z0-9]*Container";
  private static final Pattern PATTERN_CONTAINER = Pattern.compile(REGEX_CONTAINER, Pattern.CASE_INSENSITIVE);

  /**
   * The plus sign requires at least one letter or digit before the suffix, so "userService" is
   * rejected while "Service" alone passes this test.
   */
  private static final String REGEX_SERVICE_COMPONENT = "^[a-zA-Z0-9]+Service";
  private static final Pattern PATTERN_SERVICE_COMPONENT = Pattern.compile(REGEX_SERVICE_COMPONENT, Pattern.CASE_INSENSITIVE);

  private static final String REGEX_SUPPORT_COMPONENT = "^[a-zA-Z0-9]+Support";
  private static final Pattern PATTERN_SUPPORT_COMPONENT = Pattern.compile(REGEX_SUPPORT_COMPONENT, Pattern.CASE_INSENSITIVE);

  /**
   * Holds upper-cased fragments; any parameter name containing one of them, ignoring case, is
   * refused.
   */
  private List<String> unacceptableNames = new ArrayList<String>();

  /**
   * Appends to any earlier entries. Tokens are not trimmed, so "class, session" stores "CLASS" and
   * " SESSION" with its leading space.
   */
  public void setUnacceptableNames(String unacceptableNames) {
    StringTokenizer token = new StringTokenizer(unacceptableNames, ",");
    while (token.hasMoreTokens()) {
      this.unacceptableNames.add(StringUtils.upperCase(token.nextToken()));
    }
  }

  protected void before(ActionInvocation invocation) throws Exception {
    final Action action = invocation.getAction();

    if (!(action instanceof NoParameters)) {
      ActionContext ac = ActionContext.getContext();
      Map<?, ?> parameters = ac.getParameters();

      if (log.isDebugEnabled()) {
        log.debug("Setting params " + parameters);
      }

      ActionContext invocationContext = invocation.getInvocationContext();

      // The three flags are on only while binding runs; the finally block switches them off again
      // even if binding throws.
      try {
        // 以下指定のキーに対する情報は、Action に NullHandler や MethodAccessor
        // のインタフェースを実装していなくても有効にする
        // 有効の有無はMapの指定キーに対するTrue/Falseで判定する
        invocationContext.put("xwork.NullHandler.createNullObjects", Boolean.TRUE);
        invocationContext.put("xwork.MethodAccessor.denyMethodExecution", Boolean.TRUE);
        invocationContext.put("report.conversion.errors", Boolean.TRUE);

        if (parameters != null) {
          StringBuilder logStr = new StringBuilder();
          if (log.isDebugEnabled()) {
            logStr.append("Bind request parameters to " + action + "\n");
          }
          // Fetched once per request, so every instance of the same class sees the same list.
          List<String> bindablePropertyNames = extractBindablePropertyNames(action);
          OgnlValueStack stack = ActionContext.getContext().getValueStack();

          for (Map.Entry<?, ?> entry : parameters.entrySet()) {
            String name = entry.getKey().toString();
            Object value = entry.getValue();
            if (!acceptableName(name)) {
              if (log.isDebugEnabled()) {
                logStr.append("not bind [" + name + ":" + value + "]");
              }
            } else {
              // NOTE: ネストしているプロパティは str("nest1.nest2.nest3") のような形で指定されるので"."を取り除いて判断
              String firstName = StringUtils.substringBefore(name, ".");
              // For "project.name", the name "project" must be in the list, and the full nested
              // path is then handed to the stack.
              if (bindablePropertyNames.contains(firstName)) {
                stack.setValue(name, value);
                if (log.isDebugEnabled()) {
                  logStr.append("bind [" + name + ":" + value + "]");
                }
              } else {
                if (log.isDebugEnabled()) {
                  logStr.append("not bind [" + name + ":" + value + "]");
                }
              }
            }
            if (log.isDebugEnabled()) {
              logStr.append(" [").append(name).append(':').append(value).append("]\n");
            }
          }

          if (log.isDebugEnabled()) {
            log.debug(logStr);
          }
        }
      } finally {
        invocationContext.put("xwork.NullHandler.createNullObjects", Boolean.FALSE);
        invocationContext.put("xwork.MethodAccessor.denyMethodExecution", Boolean.FALSE);
        invocationContext.put("report.conversion.errors", Boolean.FALSE);
      }
    }
  }

  /**
   * Introspects the class's bean properties and chooses a name for each annotated one. A property
   * counts when its setter carries RequestParam, or failing that its getter. The annotation's name
   * is used when it is not empty; otherwise the property name is used. Example: setUserId
   * annotated with an empty name adds "userId", and with name "uid" it adds "uid".
   */
  private List<String> extractBindablePropertyNames(Action action) throws IntrospectionException {
    Class<? extends Action> clazz = action.getClass();
    List<String> bindablePropertyNames;

    if (BINDABLE_PROPERTY_NAMES_CACHE.containsKey(clazz)) {
      bindablePropertyNames = BINDABLE_PROPERTY_NAMES_CACHE.get(clazz);
    } else {
      // Locking on the class object serializes list builds for that class; the finished list goes
      // into the cache at the end of the block.
      synchronized (clazz) {
        bindablePropertyNames = new ArrayList<String>();
        BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
        PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
          Method writeMethod = propertyDescriptor.getWriteMethod();
          Method readMethod = propertyDescriptor.getReadMethod();
          if (writeMethod != null && writeMethod.isAnnotationPresent(RequestParam.class)) {
            RequestParam requestParam = writeMethod.getAnnotation(RequestParam.class);
            String name = requestParam.name();
            if (StringUtils.isEmpty(name)) {
              bindablePropertyNames.add(propertyDescriptor.getName());
            } else {
              bindablePropertyNames.add(name);
            }
          } else if (readMethod != null && readMethod.isAnnotationPresent(RequestParam.class)) {
            RequestParam requestParam = readMethod.getAnnotation(RequestParam.class);
            String name = requestParam.name();
            if (StringUtils.isEmpty(name)) {
              bindablePropertyNames.add(propertyDescriptor.getName());
            } else {
              bindablePropertyNames.add(name);
            }
          }
        }
        BINDABLE_PROPERTY_NAMES_CACHE.put(clazz, bindablePropertyNames);
      }
    }
    return bindablePropertyNames;
  }

  protected void after(ActionInvocation dispatcher, String result) throws Exception {
    // do nothing
  }

  public static void clearCache() {
    BINDABLE_PROPERTY_NAMES_CACHE.clear();
  }

  /**
   * Rejects a name on three tests, in this order: it contains any of = , # \ ( ) @, which is not
   * logged; the whole name matches a component pattern; or its upper-cased form contains a listed
   * fragment. The last two are logged at info. Example: with CLASS listed, "user.Class.name" fails
   * the third test.
   */
  protected boolean acceptableName(String name) {
    if (name.indexOf('=') != -1 || name.indexOf(',') != -1 || name.indexOf('#') != -1 || name.indexOf('\\') != -1 || name.indexOf('(') != -1
        || name.indexOf(')') != -1 || name.indexOf('@') != -1) {
      return false;
    } else if (PATTERN_CONTAINER.matcher(name).matches()
        || PATTERN_SERVICE_COMPONENT.matcher(name).matches()
        || PATTERN_SUPPORT_COMPONENT.matcher(name).matches()) {
      log.info("不正なリクエストパラメータ名が使用されました [" + name + "]");
      return false;
    } else {
      for (String unacceptableName : this.unacceptableNames) {
        if (StringUtils.upperCase(name).indexOf(unacceptableName) != -1) {
          log.info("不正なリクエストパラメータ名が使用されました [" + name + "]");
          return false;
        }
      }
    }
    return true;
  }
}
