/*
 * Stands in for Liferay for the tests and the example. The constructor runs once per JVM and wires
 * Liferay's static utilities, the registry and the bean locator to mocks and proxies. Those mocks
 * and proxies answer from the host's mutable fields at call time. get() hands out that single
 * instance with its users and events cleared and new servlet request and response objects, so
 * callers add data after get(). Services' dynamicQuery() returns a proxy whose Query records
 * restrictions and orders. dynamicQuery(query) then replays them through select() over the
 * in-memory lists. component() injects services into a component's fields by type.
 */
package ru.briledex.portal.security.audit.web;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.liferay.portal.json.JSONFactoryImpl;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.Order;
import com.liferay.portal.kernel.dao.orm.OrderFactory;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.search.Sort;
import com.liferay.portal.kernel.search.SortFactory;
import com.liferay.portal.kernel.search.generic.MatchQuery;
import com.liferay.portal.kernel.search.query.FieldQueryFactory;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizer;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.security.audit.storage.exception.NoSuchEventException;
import com.liferay.portal.security.audit.storage.model.AuditEvent;
import com.liferay.portal.security.audit.storage.service.AuditEventLocalService;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.portlet.PortletRequest;

import org.mockito.stubbing.Answer;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.portlet.MockPortletContext;

import ru.briledex.portal.security.audit.web.constants.AuditPortletKeys;

/**
 * Plays Liferay's part for the tests and the example: stands up, in memory, the portal services
 * that the module's classes reach (over the audit events and users held here), creates the
 * components and fills their references as Declarative Services would.
 */
public class LiferayHost {

    /**
     * The company of every ThemeDisplay built here and of each event whose keyValues give no
     * companyId.
     */
    public static final long COMPANY_ID = 20101;

    /**
     * Created lazily once; Liferay's static utilities keep what they were given first, so a second
     * host could not rewire them.
     */
    private static LiferayHost instance;

    /**
     * Read live by the service answers, so whatever these lists hold when a query runs is what it
     * sees.
     */
    public final List<AuditEvent> events = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    public final AuditEventLocalService auditEventLocalService = mock(AuditEventLocalService.class);
    public final UserLocalService userLocalService = mock(UserLocalService.class);
    public final Portal portal = mock(Portal.class);
    @SuppressWarnings("unchecked")
    public Indexer<AuditEvent> searchIndexer = mock(Indexer.class);
    /**
     * Replaced on each get(); the portal answers read the current objects, so output written
     * through the portal lands here.
     */
    public MockHttpServletRequest servletRequest;
    public MockHttpServletResponse servletResponse;

    /**
     * The one host of this JVM, its data cleared: Liferay's static utilities keep what they were
     * given first.
     */
    public static synchronized LiferayHost get() {
        // Synchronized with the null check, so concurrent first calls still build one host.
        try {
            if (instance == null) {
                instance = new LiferayHost();
            }
        } catch (Exception e) {
            // The constructor's checked exceptions become unchecked so get() can be called from
            // field initializers.
            throw new IllegalStateException(e);
        }
        // Only data and servlet objects are reset; stubbings made on the mocks by an earlier
        // caller stay in place.
        instance.events.clear();
        instance.users.clear();
        instance.servletRequest = new MockHttpServletRequest();
        instance.servletResponse = new MockHttpServletResponse();
        return instance;
    }

    private LiferayHost() throws Exception {
        // Must come first: every registerService call below goes to this registry.
        RegistryUtil.setRegistry(new BasicRegistryImpl());
        // The search engine's part: field queries as match queries, and the audit event indexer
        // that the list screen searches through.
        RegistryUtil.getRegistry().registerService(FieldQueryFactory.class,
                (field, value, like, parseKeywords) -> new MatchQuery(field, value));
        // Lowercases and replaces each run of non-alphanumeric characters with one hyphen, e.g.
        // "Audit Events" becomes "audit-events".
        FriendlyURLNormalizer friendlyURLNormalizer = mock(FriendlyURLNormalizer.class);
        when(friendlyURLNormalizer.normalize(anyString())).thenAnswer(i -> i.<String>getArgument(0).toLowerCase().replaceAll("[^a-z0-9]+", "-"));
        RegistryUtil.getRegistry().registerService(FriendlyURLNormalizer.class, friendlyURLNormalizer);
        IndexerRegistry indexerRegistry = mock(IndexerRegistry.class);
        // The answer reads the searchIndexer field on each lookup rather than capturing its
        // current value.
        when(indexerRegistry.getIndexer(AuditEvent.class)).thenAnswer(i -> searchIndexer);
        RegistryUtil.getRegistry().registerService(IndexerRegistry.class, indexerRegistry);
        // Any SortFactory method builds a Sort from its first three arguments, taken as field,
        // type and reverse flag.
        RegistryUtil.getRegistry().registerService(SortFactory.class, proxy(SortFactory.class,
                (p, method, args) -> new Sort((String) args[0], (int) args[1], (boolean) args[2])));
        // An unstubbed Props mock, so every portal property reads as null or a default.
        PropsUtil.setProps(mock(Props.class));
        new JSONFactoryUtil().setJSONFactory(new JSONFactoryImpl());
        com.liferay.portal.kernel.util.File file = mock(com.liferay.portal.kernel.util.File.class);
        when(file.createTempFile(anyString())).thenAnswer(i -> File.createTempFile("audit", "." + i.getArgument(0)));
        when(file.getBytes(any(File.class))).thenAnswer(i -> Files.readAllBytes(i.<File>getArgument(0).toPath()));
        when(file.delete(any(File.class))).thenAnswer(i -> i.<File>getArgument(0).delete());
        new FileUtil().setFile(file);
        new PortalUtil().setPortal(portal);
        // Every RestrictionsFactory method maps to restriction() by name with its first two
        // arguments; only eq, gt and le are supported, and other operators throw when called.
        new RestrictionsFactoryUtil().setRestrictionsFactory(proxy(RestrictionsFactory.class,
                (p, method, args) -> restriction(method.getName(), (String) args[0], args[1])));
        // asc gives an ascending Sorting and any other method name a descending one.
        new OrderFactoryUtil().setOrderFactory(proxy(OrderFactory.class,
                (p, method, args) -> new Sorting((String) args[0], method.getName().equals("asc"))));

        Language language = mock(Language.class);
        // A key missing from the bundle comes back as the key itself, so absent translations show
        // their keys instead of failing.
        when(language.get(any(ResourceBundle.class), anyString())).thenAnswer(i -> {
            ResourceBundle bundle = i.getArgument(0);
            String key = i.getArgument(1);
            return bundle.containsKey(key) ? bundle.getString(key) : key;
        });
        new LanguageUtil().setLanguage(language);

        // Looked up by interface name; a name not put here resolves to null.
        Map<String, Object> beans = new HashMap<>();
        BeanLocator beanLocator = mock(BeanLocator.class);
        when(beanLocator.locate(anyString())).thenAnswer(i -> beans.get(i.<String>getArgument(0)));
        PortalBeanLocatorUtil.setBeanLocator(beanLocator);
        beans.put(UserLocalService.class.getName(), userLocalService);
        // RETURNS_MOCKS makes chained calls on the group service return mocks rather than null.
        beans.put(GroupLocalService.class.getName(), mock(GroupLocalService.class, RETURNS_MOCKS));
        PortletApp portletApp = mock(PortletApp.class);
        when(portletApp.isWARFile()).thenReturn(true);
        PortletLocalService portletLocalService = mock(PortletLocalService.class);
        when(portletLocalService.getPortletApp(anyString())).thenReturn(portletApp);
        beans.put(PortletLocalService.class.getName(), portletLocalService);

        // Answers read the field at call time, so each get() call's new servlet request is
        // returned.
        when(portal.getHttpServletRequest(any(PortletRequest.class))).thenAnswer(i -> servletRequest);
        // Treats any servlet request as already the original one.
        when(portal.getOriginalServletRequest(any())).thenAnswer(i -> i.getArgument(0));
        when(portal.escapeRedirect(anyString())).thenAnswer(i -> i.getArgument(0));
        // Liferay's views of the portlet request and response: the same objects, and this portlet.
        when(portal.getLiferayPortletRequest(any())).thenAnswer(i -> {
            // The mock forwards each call to a public method of the same signature on the real
            // request, and only portlet name and portlet are fixed to this module's portlet.
            LiferayPortletRequest liferayPortletRequest = mock(LiferayPortletRequest.class, delegateOrDefault(i.getArgument(0)));
            doReturn(AuditPortletKeys.AUDIT).when(liferayPortletRequest).getPortletName();
            doReturn(mock(Portlet.class, RETURNS_MOCKS)).when(liferayPortletRequest).getPortlet();
            return liferayPortletRequest;
        });
        when(portal.getLiferayPortletResponse(any())).thenAnswer(i -> mock(LiferayPortletResponse.class, delegateOrDefault(i.getArgument(0))));
        // No MVC command is registered with the portlet, so it renders its view template.
        ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(mock(ServiceTrackerMapFactory.class, RETURNS_MOCKS));
        when(portal.getHttpServletResponse(any())).thenAnswer(i -> servletResponse);

        // Each call gives a new proxy with an empty Query, so restrictions from one query never
        // leak into the next.
        when(auditEventLocalService.dynamicQuery()).thenAnswer(i -> proxy(DynamicQuery.class, new Query()));
        when(auditEventLocalService.dynamicQuery(any(DynamicQuery.class))).thenAnswer(i -> select(events, i.getArgument(0)));
        // Looks events up by id in the list; an unknown id throws NoSuchEventException, as the
        // real service does for a missing row.
        when(auditEventLocalService.getAuditEvent(anyLong())).thenAnswer(i -> events.stream()
                .filter(e -> e.getAuditEventId() == i.<Long>getArgument(0)).findFirst()
                .orElseThrow(NoSuchEventException::new));
        when(userLocalService.dynamicQuery()).thenAnswer(i -> proxy(DynamicQuery.class, new Query()));
        when(userLocalService.dynamicQuery(any(DynamicQuery.class))).thenAnswer(i -> select(users, i.getArgument(0)));
        // Returns null for an unknown user id instead of throwing.
        when(userLocalService.fetchUser(anyLong())).thenAnswer(i -> users.stream()
                .filter(u -> u.getUserId() == i.<Long>getArgument(0)).findFirst().orElse(null));
    }

    /**
     * An audit event of COMPANY_ID; keyValues name its properties, createDate as dd.MM.yyyy'T'HH:mm.
     */
    public AuditEvent event(long auditEventId, Object... keyValues) throws Exception {
        // keyValues come in name/value pairs; companyId is added only if absent, while
        // auditEventId and primaryKeyObj are always overwritten from the argument.
        Map<String, Object> values = values(keyValues);
        values.putIfAbsent("companyId", COMPANY_ID);
        values.put("auditEventId", auditEventId);
        values.put("primaryKeyObj", auditEventId);
        // A string createDate is parsed in the JVM's default time zone, so comparisons with filter
        // dates depend on it; a Date passed in is kept as is.
        if (values.get("createDate") instanceof String) {
            values.put("createDate", new SimpleDateFormat("dd.MM.yyyy'T'HH:mm").parse((String) values.get("createDate")));
        }
        AuditEvent auditEvent = bean(AuditEvent.class, values);
        events.add(auditEvent);
        return auditEvent;
    }

    public User user(long userId, String firstName, String middleName, String lastName) {
        // fullName joins the non-empty name parts with single spaces, e.g. ("Ivan", "", "Petrov")
        // gives "Ivan Petrov"; the email is the lowercased first name on a fixed domain.
        User user = bean(User.class, values("userId", userId, "firstName", firstName, "middleName", middleName,
                "lastName", lastName, "emailAddress", firstName.toLowerCase() + "@briledex.ru",
                "fullName", Stream.of(firstName, middleName, lastName).filter(s -> !s.isEmpty())
                        .collect(Collectors.joining(" "))));
        users.add(user);
        return user;
    }

    /**
     * A new ThemeDisplay each time, with the host's company and the US locale.
     */
    public ThemeDisplay themeDisplay() throws Exception {
        Company company = mock(Company.class);
        when(company.getCompanyId()).thenReturn(COMPANY_ID);
        ThemeDisplay themeDisplay = new ThemeDisplay();
        themeDisplay.setCompany(company);
        themeDisplay.setLocale(Locale.US);
        return themeDisplay;
    }

    /**
     * parameters are name/value pairs; the request must be a Spring MockPortletRequest because of
     * the cast below, and an odd count throws on the last name.
     */
    public <R extends PortletRequest> R request(R request, String... parameters) throws Exception {
        request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay());
        for (int i = 0; i < parameters.length; i += 2) {
            ((org.springframework.mock.web.portlet.MockPortletRequest) request).setParameter(parameters[i], parameters[i + 1]);
        }
        return request;
    }

    /**
     * The configuration Liferay gives the portlet: its name and init parameters, and a portlet
     * context that holds the module's views.
     */
    public LiferayPortletConfig portletConfig(String... initParameters) {
        // The portlet context resolves views against a path relative to the working directory, so
        // tests must run from the module root.
        LiferayPortletConfig portletConfig = mock(LiferayPortletConfig.class);
        when(portletConfig.getPortletName()).thenReturn(AuditPortletKeys.AUDIT);
        when(portletConfig.getPortletId()).thenReturn(AuditPortletKeys.AUDIT);
        when(portletConfig.getPortletContext()).thenReturn(new MockPortletContext("file:src/main/resources/META-INF/resources"));
        // Pairs of name and value; names not given return null from the mock.
        for (int i = 0; i < initParameters.length; i += 2) {
            when(portletConfig.getInitParameter(initParameters[i])).thenReturn(initParameters[i + 1]);
        }
        return portletConfig;
    }

    /**
     * Fills each field of the component whose type one of the services has, as the component's
     * @Reference fields are filled by Declarative Services.
     */
    public <T> T component(T component, Object... services) throws Exception {
        // Only fields declared on the component's own class are visited; inherited fields are left
        // untouched.
        for (Field field : component.getClass().getDeclaredFields()) {
            // Services passed by the caller come before the host's, so they win when both match a
            // field's type.
            for (Object service : Stream.concat(Stream.of(services),
                    Stream.of(auditEventLocalService, userLocalService, portal, JSONFactoryUtil.getJSONFactory()))
                    .collect(Collectors.toList())) {
                // Static fields are skipped and the first matching service is taken; a field no
                // service matches keeps its value.
                if (field.getType().isInstance(service) && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(component, service);
                    break;
                }
            }
        }
        return component;
    }

    /**
     * A bean of the interface: setters store, getters read, and build() makes the built bean of
     * the same values.
     */
    @SuppressWarnings("unchecked")
    public static <T> T bean(Class<T> type, Map<String, Object> values) {
        // Every call goes through this handler against the shared values map.
        return proxy(type, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("build")) {
                // The built bean gets the same map, so later setter calls on either bean show in
                // both.
                return bean(method.getReturnType(), values);
            }
            // A one-argument setXxx stores under the property name with its first letter
            // lowercased, e.g. setUserName stores userName.
            if (name.startsWith("set") && (args != null) && (args.length == 1)) {
                values.put(property(name.substring(3)), args[0]);
                return null;
            }
            // Identity equality, so two beans with equal values are still different, as list
            // lookups by object expect.
            if (name.equals("equals")) {
                return proxy == args[0];
            }
            if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            if (name.equals("toString")) {
                return values.toString();
            }
            // Any other method is read as a getter: "is" or the first three letters are dropped,
            // so getUserId reads userId and isActive reads active.
            Object value = values.get(property(name.substring(name.startsWith("is") ? 2 : 3)));
            Class<?> returnType = method.getReturnType();
            // For a missing value with a primitive return type, the zero of that type from a
            // one-element array is returned, e.g. 0L for long, so unboxing does not throw.
            return ((value == null) && returnType.isPrimitive() && (returnType != void.class)) ?
                    Array.get(Array.newInstance(returnType, 1), 0) : value;
        });
    }

    /**
     * Pairs of name and value; a repeated name keeps its last value.
     */
    public static Map<String, Object> values(Object... keyValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
        return values;
    }

    /**
     * Only public methods of the delegate's class are found; anything the delegate lacks or leaves
     * abstract gets Mockito's default answer.
     */
    private static Answer<Object> delegateOrDefault(Object delegate) {
        return invocation -> {
            try {
                return delegate.getClass().getMethod(invocation.getMethod().getName(),
                        invocation.getMethod().getParameterTypes()).invoke(delegate, invocation.getArguments());
            } catch (NoSuchMethodException | AbstractMethodError e) {
                return RETURNS_DEFAULTS.answer(invocation);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // A proxy of the one interface, loaded by the host's class loader.
        return (T) Proxy.newProxyInstance(LiferayHost.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * Lowercases only the first character, e.g. "UserId" becomes "userId"; an empty name stays
     * empty.
     */
    private static String property(String name) {
        return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Reads only through get-prefixed getters; a missing getter becomes an
     * IllegalArgumentException naming the property.
     */
    private static Object read(Object model, String property) {
        try {
            Method getter = model.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1));
            return getter.invoke(model);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(property, e);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Restriction restriction(String operator, String property, Object value) {
        Predicate<Object> test;
        switch (operator) {
            case "eq":
                test = model -> Objects.equals(read(model, property), value);
                break;
            case "gt":
                test = model -> ((Comparable) read(model, property)).compareTo(value) > 0;
                break;
            case "le":
                test = model -> ((Comparable) read(model, property)).compareTo(value) <= 0;
                break;
            default:
                throw new UnsupportedOperationException(operator);
        }
        return new Restriction(test);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> List<T> select(List<T> models, DynamicQuery dynamicQuery) {
        Stream<T> stream = models.stream();
        Comparator<T> comparator = null;
        for (Object part : ((Query) Proxy.getInvocationHandler(dynamicQuery)).parts) {
            if (part instanceof Restriction) {
                stream = stream.filter(((Restriction) part).test::test);
            } else {
                Sorting sorting = (Sorting) part;
                Comparator<T> next = Comparator.comparing(model -> (Comparable) read(model, sorting.property));
                next = sorting.ascending ? next : next.reversed();
                comparator = (comparator == null) ? next : comparator.thenComparing(next);
            }
        }
        // With no order recorded the models keep list insertion order.
        return ((comparator == null) ? stream : stream.sorted(comparator)).collect(Collectors.toList());
    }

    /**
     * A dynamic query that keeps its restrictions and orders, for select to apply.
     */
    private static class Query implements InvocationHandler {

        /**
         * Restrictions and orders in the order they were added.
         */
        final List<Object> parts = new ArrayList<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Any call whose first argument is a Criterion or an Order is recorded, and every call
            // returns the proxy so calls can be chained; all other calls are ignored.
            if ((args != null) && ((args[0] instanceof Criterion) || (args[0] instanceof Order))) {
                parts.add(args[0]);
            }
            return proxy;
        }
    }

    private static class Restriction implements Criterion {

        /**
         * Run against each model by select().
         */
        final Predicate<Object> test;

        Restriction(Predicate<Object> test) {
            this.test = test;
        }
    }

    private static class Sorting implements Order {

        /**
         * The model property whose getter supplies the sort key.
         */
        final String property;
        /**
         * True only for an order built through asc.
         */
        final boolean ascending;

        Sorting(String property, boolean ascending) {
            this.property = property;
            this.ascending = ascending;
        }
    }
}
