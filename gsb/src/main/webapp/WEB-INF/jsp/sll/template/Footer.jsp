<%--
  Footer of the plain SLL template (sll/template/default.properties, sll.LoginTemplate).
--%><%@ page pageEncoding="UTF-8" %><hr><p class="footer">SecureMatrix seamless login</p>
