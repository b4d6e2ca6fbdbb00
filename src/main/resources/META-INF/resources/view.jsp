<%@ include file="/init.jsp" %>

<%
AuditDisplayContext auditDisplayContext = (AuditDisplayContext)request.getAttribute(AuditDisplayContext.class.getName());

AuditEventSearch auditEventSearch = auditDisplayContext.getSearchContainer();

String eventType = ParamUtil.getString(renderRequest, AuditPortletKeys.EVENT_TYPE, AuditPortletKeys.ALL_TYPES);
String authorUserId = ParamUtil.getString(renderRequest, AuditPortletKeys.AUTHOR_USER_ID);
String fromDateTime = ParamUtil.getString(renderRequest, AuditPortletKeys.FROM_DATE_TIME);
String untilDateTime = ParamUtil.getString(renderRequest, AuditPortletKeys.UNTIL_DATE_TIME);
%>

<clay:management-toolbar
	clearResultsURL="<%= auditDisplayContext.getClearResultURL() %>"
	filterDropdownItems="<%= auditDisplayContext.getFilterDropdownItems() %>"
	itemsTotal="<%= auditEventSearch.getTotal() %>"
	searchActionURL="<%= auditDisplayContext.getSearchActionURL() %>"
	searchContainerId="auditEvents"
	searchInputName="<%= AuditPortletKeys.KEYWORDS %>"
	selectable="<%= false %>"
	showSearch="<%= true %>"
	sortingOrder="<%= auditEventSearch.getOrderByType() %>"
	sortingURL="<%= auditDisplayContext.getSortingURL() %>"
/>

<div class="container-fluid-1280">
	<liferay-ui:error key="error-validation-dates" message="error-validation-dates" />

	<portlet:renderURL var="filterURL" />

	<form action="<%= filterURL %>" method="post" name="<portlet:namespace />filterFm" onsubmit="<portlet:namespace />setDateTimes();">
		<aui:input name="<%= AuditPortletKeys.EVENT_TYPE %>" type="hidden" value="<%= eventType %>" />
		<aui:input name="<%= AuditPortletKeys.FROM_DATE_TIME %>" type="hidden" value="<%= fromDateTime %>" />
		<aui:input name="<%= AuditPortletKeys.UNTIL_DATE_TIME %>" type="hidden" value="<%= untilDateTime %>" />
		<aui:input name="<%= AuditPortletKeys.AUTHOR_USER_ID %>" type="hidden" value="<%= authorUserId %>" />

		<div class="row">
			<div class="col-md-3">
				<aui:select label="target-type" name="<%= AuditPortletKeys.TARGET_TYPE %>">
					<aui:option label="<%= LanguageUtil.get(request, AuditPortletKeys.ALL_TYPES) %>" localizeLabel="<%= false %>" selected="<%= AuditPortletKeys.ALL_TYPES.equals(auditDisplayContext.getTargetTypeValue()) %>" value="<%= AuditPortletKeys.ALL_TYPES %>" />

					<%
					for (String className : AuditDisplayContext.getDistinctClassNames()) {
					%>

						<aui:option label="<%= LanguageUtil.get(request, AuditPortletKeys.MODEL_LANGUAGE_PROPERTY_PREFIX + className, className) %>" localizeLabel="<%= false %>" selected="<%= className.equals(auditDisplayContext.getTargetTypeValue()) %>" value="<%= className %>" />

					<%
					}
					%>

				</aui:select>
			</div>

			<div class="col-md-2">
				<aui:input label="from-date" name="fromDate" placeholder="dd.mm.yyyy" value="<%= auditDisplayContext.getStartDateValue() %>" />
				<aui:input label="from-time" name="fromTime" placeholder="hh:mm" value="<%= auditDisplayContext.getStartTimeValue() %>" />
			</div>

			<div class="col-md-2">
				<aui:input label="until-date" name="untilDate" placeholder="dd.mm.yyyy" value="<%= auditDisplayContext.getEndDateValue() %>" />
				<aui:input label="until-time" name="untilTime" placeholder="hh:mm" value="<%= auditDisplayContext.getEndTimeValue() %>" />
			</div>

			<div class="col-md-3">
				<div class="form-group">
					<label for="<portlet:namespace /><%= AuditPortletKeys.KEYWORDS_AUTHOR %>"><liferay-ui:message key="author" /></label>

					<input autocomplete="off" class="form-control" id="<portlet:namespace /><%= AuditPortletKeys.KEYWORDS_AUTHOR %>" placeholder="<liferay-ui:message key="search-author" />" type="text" />

					<ul class="list-unstyled" id="<portlet:namespace />authors"></ul>
				</div>
			</div>
		</div>

		<aui:button-row>
			<aui:button type="submit" value="filter" />

			<a class="btn btn-link" href="<%= auditDisplayContext.getDropFiltersURL() %>"><liferay-ui:message key="reset-filters" /></a>

			<portlet:resourceURL id="<%= AuditPortletKeys.EXPORT_XSLX %>" var="exportURL">
				<portlet:param name="<%= AuditPortletKeys.EVENT_TYPE %>" value="<%= eventType %>" />
				<portlet:param name="<%= AuditPortletKeys.TARGET_TYPE %>" value="<%= auditDisplayContext.getTargetTypeValue() %>" />
				<portlet:param name="<%= AuditPortletKeys.AUTHOR_USER_ID %>" value="<%= authorUserId %>" />
				<portlet:param name="<%= AuditPortletKeys.FROM_DATE_TIME %>" value="<%= fromDateTime %>" />
				<portlet:param name="<%= AuditPortletKeys.UNTIL_DATE_TIME %>" value="<%= untilDateTime %>" />
			</portlet:resourceURL>

			<a class="btn btn-secondary" href="<%= exportURL %>"><liferay-ui:message key="export-to-xlsx" /></a>
		</aui:button-row>
	</form>

	<liferay-ui:search-container
		id="auditEvents"
		searchContainer="<%= auditEventSearch %>"
	>
		<liferay-ui:search-container-row
			className="com.liferay.portal.kernel.search.Document"
			modelVar="document"
		>

			<%
			Date createDate = GetterUtil.getDate(document.get(DBAuditEventTableConstants.CREATE_DATE), DateFormatFactoryUtil.getSimpleDateFormat("yyyyMMddHHmmss"), null);

			AuditDisplayContext.TargetHref targetHref = auditDisplayContext.getTargetHref(themeDisplay, document);
			%>

			<portlet:renderURL var="viewAttributesURL">
				<portlet:param name="mvcRenderCommandName" value="<%= AuditPortletKeys.VIEW_ATTRIBUTES %>" />
				<portlet:param name="<%= DBAuditEventTableConstants.AUDIT_EVENT_ID %>" value="<%= document.get(DBAuditEventTableConstants.AUDIT_EVENT_ID) %>" />
				<portlet:param name="<%= WebKeys.REDIRECT %>" value="<%= themeDisplay.getURLCurrent() %>" />
			</portlet:renderURL>

			<liferay-ui:search-container-column-text
				name="auditEventId"
				value="<%= document.get(DBAuditEventTableConstants.AUDIT_EVENT_ID) %>"
			/>

			<liferay-ui:search-container-column-text
				name="createDate"
				value="<%= (createDate == null) ? StringPool.BLANK : FastDateFormatFactoryUtil.getDateTime(locale, timeZone).format(createDate) %>"
			/>

			<liferay-ui:search-container-column-text
				name="eventType"
				value="<%= LanguageUtil.get(request, document.get(DBAuditEventTableConstants.EVENT_TYPE)) %>"
			/>

			<liferay-ui:search-container-column-text
				name="userName"
				value="<%= HtmlUtil.escape(document.get(DBAuditEventTableConstants.USER_NAME)) %>"
			/>

			<liferay-ui:search-container-column-text
				name="target"
			>
				<c:choose>
					<c:when test="<%= Validator.isNotNull(targetHref.getHrefURL()) %>">
						<a href="<%= HtmlUtil.escapeHREF(targetHref.getHrefURL()) %>"><%= HtmlUtil.escape(targetHref.getHrefText()) %></a>
					</c:when>
					<c:otherwise>
						<%= HtmlUtil.escape(targetHref.getHrefText()) %>
					</c:otherwise>
				</c:choose>
			</liferay-ui:search-container-column-text>

			<liferay-ui:search-container-column-text
				name="targetType"
				value="<%= HtmlUtil.escape(document.get(AuditPortletKeys.TARGET_TYPE)) %>"
			/>

			<liferay-ui:search-container-column-text
				name="message"
				value="<%= HtmlUtil.escape(document.get(DBAuditEventTableConstants.MESSAGE)) %>"
			/>

			<liferay-ui:search-container-column-text>
				<a href="<%= viewAttributesURL %>"><liferay-ui:message key="<%= DBAuditEventTableConstants.VIEW_ADDITIONAL_INFO %>" /></a>
			</liferay-ui:search-container-column-text>
		</liferay-ui:search-container-row>

		<liferay-ui:search-iterator
			displayStyle="<%= auditDisplayContext.getDisplayStyle() %>"
			markupView="lexicon"
		/>
	</liferay-ui:search-container>
</div>

<portlet:resourceURL escapeXml="false" id="<%= AuditPortletKeys.SEARCH_USER_ACTION %>" var="searchUserURL" />

<aui:script>
	function <portlet:namespace />setDateTimes() {
		var form = document.<portlet:namespace />filterFm;

		form.<portlet:namespace />fromDateTime.value = form.<portlet:namespace />fromDate.value + 'T' + form.<portlet:namespace />fromTime.value;
		form.<portlet:namespace />untilDateTime.value = form.<portlet:namespace />untilDate.value + 'T' + form.<portlet:namespace />untilTime.value;
	}

	(function() {
		var authorInput = document.getElementById('<portlet:namespace /><%= AuditPortletKeys.KEYWORDS_AUTHOR %>');
		var authorList = document.getElementById('<portlet:namespace />authors');
		var authorUserId = document.getElementById('<portlet:namespace /><%= AuditPortletKeys.AUTHOR_USER_ID %>');

		authorInput.addEventListener(
			'input',
			function() {
				authorList.innerHTML = '';

				if (!authorInput.value) {
					authorUserId.value = '';

					return;
				}

				var url = '<%= HtmlUtil.escapeJS(searchUserURL) %>' + '&<portlet:namespace /><%= AuditPortletKeys.KEYWORDS_AUTHOR %>=' + encodeURIComponent(authorInput.value);

				fetch(url, {credentials: 'include'}).then(
					function(response) {
						return response.json();
					}
				).then(
					function(users) {
						authorList.innerHTML = '';

						users.forEach(
							function(user) {
								var link = document.createElement('a');

								link.href = 'javascript:;';
								link.textContent = user.<%= AuditPortletKeys.NAME %> + ' (' + user.<%= AuditPortletKeys.EMAIL %> + ')';

								link.addEventListener(
									'click',
									function() {
										authorInput.value = user.<%= AuditPortletKeys.NAME %>;
										authorUserId.value = user.<%= AuditPortletKeys.ID %>;
										authorList.innerHTML = '';
									}
								);

								var item = document.createElement('li');

								item.appendChild(link);
								authorList.appendChild(item);
							}
						);
					}
				);
			}
		);
	})();
</aui:script>
