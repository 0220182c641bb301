<%-- the console's entry: the top page of the setup console --%>
<% response.sendRedirect(request.getContextPath() + "/servlet/Setup?HANDLER=EasySetupTop"); %>
