<jsp:forward page="/jsp/generic.jsp"/>
