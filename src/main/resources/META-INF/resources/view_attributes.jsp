<%@ include file="/init.jsp" %>

<%
String initiatorIP = (String)request.getAttribute(DBAuditEventTableConstants.INITIATOR_IP);
JSONObject additionalInfo = (JSONObject)request.getAttribute(DBAuditEventTableConstants.ADDITIONAL_INFO);
JSONObject additionalInfoMapObject = (JSONObject)request.getAttribute(DBAuditEventTableConstants.ADDITIONAL_INFO_MAP_OBJECT);
String stackTrace = (String)request.getAttribute(AuditPortletKeys.STACK_TRACE);
%>

<div class="container-fluid-1280">
	<liferay-ui:error key="<%= DBAuditEventTableConstants.SERVICE_ERROR_DETAILS %>" message="<%= DBAuditEventTableConstants.SERVICE_ERROR_DETAILS %>" />

	<c:if test="<%= additionalInfo != null %>">
		<dl>
			<dt><liferay-ui:message key="<%= DBAuditEventTableConstants.MESSAGE %>" /></dt>
			<dd><%= HtmlUtil.escape((String)request.getAttribute(DBAuditEventTableConstants.MESSAGE)) %></dd>

			<dt><liferay-ui:message key="<%= DBAuditEventTableConstants.CLIENT_IP %>" /></dt>
			<dd><%= HtmlUtil.escape((String)request.getAttribute(DBAuditEventTableConstants.CLIENT_IP)) %></dd>

			<c:if test="<%= initiatorIP != null %>">
				<dt><liferay-ui:message key="<%= DBAuditEventTableConstants.INITIATOR_IP %>" /></dt>
				<dd><%= HtmlUtil.escape(initiatorIP) %></dd>
			</c:if>

			<dt><liferay-ui:message key="<%= DBAuditEventTableConstants.SERVER_IP %>" /></dt>
			<dd><%= HtmlUtil.escape((String)request.getAttribute(DBAuditEventTableConstants.SERVER_IP)) %></dd>

			<dt><liferay-ui:message key="<%= DBAuditEventTableConstants.SERVER_NAME %>" /></dt>
			<dd><%= HtmlUtil.escape((String)request.getAttribute(DBAuditEventTableConstants.SERVER_NAME)) %></dd>
		</dl>

		<h3><liferay-ui:message key="<%= DBAuditEventTableConstants.ADDITIONAL_INFO %>" /></h3>

		<dl>

			<%
			Iterator<String> keys = additionalInfo.keys();

			while (keys.hasNext()) {
				String key = keys.next();

				// These entries have sections of their own below.

				if (key.equals(DBAuditEventTableConstants.ATTRIBUTES) || ((additionalInfoMapObject != null) && key.equals(AuditPortletKeys.HEADERS)) || ((stackTrace != null) && key.equals(AuditPortletKeys.STACK_TRACE))) {
					continue;
				}
			%>

				<dt><%= HtmlUtil.escape(key) %></dt>
				<dd><%= HtmlUtil.escape(AuditDisplayContext.getLocalizedValue(locale, additionalInfo.getString(key))) %></dd>

			<%
			}
			%>

		</dl>

		<%
		JSONArray attributes = additionalInfo.getJSONArray(DBAuditEventTableConstants.ATTRIBUTES);
		%>

		<c:if test="<%= attributes != null %>">
			<table class="table table-autofit">
				<thead>
					<tr>
						<th><liferay-ui:message key="<%= AuditPortletKeys.NAME %>" /></th>
						<th><liferay-ui:message key="<%= AuditPortletKeys.OLD_VALUE %>" /></th>
						<th><liferay-ui:message key="<%= AuditPortletKeys.NEW_VALUE %>" /></th>
					</tr>
				</thead>

				<tbody>

					<%
					for (int i = 0; i < attributes.length(); i++) {
						JSONObject attribute = attributes.getJSONObject(i);
					%>

						<tr>
							<td><%= HtmlUtil.escape(attribute.getString(AuditPortletKeys.NAME)) %></td>
							<td><%= HtmlUtil.escape(AuditDisplayContext.getLocalizedValue(locale, attribute.getString(AuditPortletKeys.OLD_VALUE))) %></td>
							<td><%= HtmlUtil.escape(AuditDisplayContext.getLocalizedValue(locale, attribute.getString(AuditPortletKeys.NEW_VALUE))) %></td>
						</tr>

					<%
					}
					%>

				</tbody>
			</table>
		</c:if>

		<c:if test="<%= additionalInfoMapObject != null %>">
			<h3><liferay-ui:message key="<%= AuditPortletKeys.HEADERS %>" /></h3>

			<dl>

				<%
				Iterator<String> headerNames = additionalInfoMapObject.keys();

				while (headerNames.hasNext()) {
					String headerName = headerNames.next();
				%>

					<dt><%= HtmlUtil.escape(headerName) %></dt>
					<dd><%= HtmlUtil.escape(additionalInfoMapObject.getString(headerName)) %></dd>

				<%
				}
				%>

			</dl>
		</c:if>

		<c:if test="<%= stackTrace != null %>">
			<h3><liferay-ui:message key="<%= AuditPortletKeys.STACK_TRACE %>" /></h3>

			<pre><%= stackTrace %></pre>
		</c:if>
	</c:if>
</div>
