/* Stand-in for the native rule engine libceelib.so: one JNI function for each native method of ReportItem, ReportActivity and DashboardActivity; no rule is ever applied. */
#include <jni.h>

/*
 * The rule engine's Lisp system and rule language are not rebuilt here. With this library:
 * starting, loading and applying rules do nothing, every answer validates (""), no rule-driven
 * answer list is offered (an empty array), smart copy copies nothing and every counter is 0.
 */

/* com.vellevan.collectlibrary.DashboardActivity */

JNIEXPORT void JNICALL
Java_com_vellevan_collectlibrary_DashboardActivity_NativeInitializeLispSystem(JNIEnv *env, jobject self,
		jstring file1, jstring file2, jstring file3)
{
}

/* com.vellevan.collectlibrary.ReportActivity */

JNIEXPORT void JNICALL
Java_com_vellevan_collectlibrary_ReportActivity_NativeInitializeLispSystem(JNIEnv *env, jobject self,
		jstring collectUtilities, jstring forward, jstring match)
{
}

/* com.vellevan.collectlibrary.helpers.ReportItem */

JNIEXPORT void JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_LoginNativeCEEMachine(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_LogoutNativeCEEMachine(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_runGC(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_atomTableSize(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_totalAllocation(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_allocSinceLastGC(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_numActiveEnvironments(JNIEnv *env, jobject self)
{
	return 0;
}

/* No rule gives an answer list: an empty String[] (NULL only if Java has already thrown). */
JNIEXPORT jobjectArray JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_NativeGetPossibleAnswers(JNIEnv *env, jobject self,
		jstring branchingRule)
{
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	if (stringClass == NULL)
		return NULL;
	return (*env)->NewObjectArray(env, 0, stringClass, NULL);
}

JNIEXPORT void JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_NativeApplyRules(JNIEnv *env, jobject self,
		jobject details)
{
}

JNIEXPORT void JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_NativeLoadRules(JNIEnv *env, jobject self,
		jstring branchingRules, jboolean keepRuleScripts)
{
}

JNIEXPORT void JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_NativeRunSmartCopy(JNIEnv *env, jobject self,
		jint repeatAssessmentId, jstring repeatReportGuid, jstring reportGuid, jint assessmentId,
		jstring reportName, jstring rule)
{
}

/* Every answer validates: the empty string means no error. */
JNIEXPORT jstring JNICALL
Java_com_vellevan_collectlibrary_helpers_ReportItem_NativevalidateAnswer(JNIEnv *env, jobject self,
		jstring qnValtatnRule)
{
	return (*env)->NewStringUTF(env, "");
}
