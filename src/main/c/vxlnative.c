/*
 * libvxlnative: ConnectionMonitor's latency tests. Each test times a TCP connect to a test
 * machine on a thread of its own and reports the result to the monitor's onLatencyTestComplete.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_TESTS 256
#define CONNECT_TIMEOUT_MS 1000

typedef struct {
    JavaVM *vm;
    jobject monitor;
    jmethodID callback;
    jstring datacenter;
    jstring host;
    char host_name[256];
    int port;
    pthread_t thread;
} latency_test;

static latency_test *tests[MAX_TESTS];
static pthread_mutex_t tests_lock = PTHREAD_MUTEX_INITIALIZER;
/* The monitor's bookkeeping is not thread safe, so its callbacks are made one at a time. */
static pthread_mutex_t callback_lock = PTHREAD_MUTEX_INITIALIZER;

static long long now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

/* Whole milliseconds of a connect to host:port, at least 1; 0 when the machine did not answer. */
static int time_connect(const char *host, int port) {
    struct addrinfo hints, *addrs = NULL;
    char service[16];
    int latency = 0;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &addrs) != 0 || addrs == NULL) {
        return 0;
    }

    int fd = socket(addrs->ai_family, addrs->ai_socktype, addrs->ai_protocol);
    if (fd >= 0) {
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL, 0) | O_NONBLOCK);
        long long start = now_us();
        int rc = connect(fd, addrs->ai_addr, addrs->ai_addrlen);
        if (rc != 0 && errno == EINPROGRESS) {
            struct pollfd pfd = { fd, POLLOUT, 0 };
            int err = 0;
            socklen_t len = sizeof err;
            rc = -1;
            if (poll(&pfd, 1, CONNECT_TIMEOUT_MS) == 1
                    && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0) {
                rc = 0;
            }
        }
        if (rc == 0) {
            long long elapsed = now_us() - start;
            latency = (int) ((elapsed + 999) / 1000);
            if (latency < 1) {
                latency = 1;
            }
        }
        close(fd);
    }
    freeaddrinfo(addrs);
    return latency;
}

static void *run_test(void *arg) {
    latency_test *test = (latency_test *) arg;
    int latency = time_connect(test->host_name, test->port);
    JNIEnv *env;

    if ((*test->vm)->AttachCurrentThread(test->vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    pthread_mutex_lock(&callback_lock);
    (*env)->CallVoidMethod(env, test->monitor, test->callback, test->datacenter, test->host, (jint) latency);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    pthread_mutex_unlock(&callback_lock);
    (*test->vm)->DetachCurrentThread(test->vm);
    return NULL;
}

JNIEXPORT jint JNICALL
Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1test(JNIEnv *env, jobject monitor,
                                                                  jstring datacenter, jstring host, jint port) {
    if (host == NULL) {
        return 0;
    }
    latency_test *test = calloc(1, sizeof *test);
    if (test == NULL) {
        return 0;
    }
    /* Looked up here: a native thread's class lookups do not see the monitor's class loader. */
    jclass cls = (*env)->GetObjectClass(env, monitor);
    test->callback = (*env)->GetMethodID(env, cls, "onLatencyTestComplete",
                                         "(Ljava/lang/String;Ljava/lang/String;I)V");
    (*env)->DeleteLocalRef(env, cls);
    if (test->callback == NULL || (*env)->GetJavaVM(env, &test->vm) != JNI_OK) {
        free(test);
        return 0;
    }
    const char *host_chars = (*env)->GetStringUTFChars(env, host, NULL);
    snprintf(test->host_name, sizeof test->host_name, "%s", host_chars);
    (*env)->ReleaseStringUTFChars(env, host, host_chars);
    test->port = port;
    test->monitor = (*env)->NewGlobalRef(env, monitor);
    test->datacenter = datacenter != NULL ? (*env)->NewGlobalRef(env, datacenter) : NULL;
    test->host = (*env)->NewGlobalRef(env, host);

    int handle = 0;
    pthread_mutex_lock(&tests_lock);
    for (int i = 0; i < MAX_TESTS; i++) {
        if (tests[i] == NULL) {
            tests[i] = test;
            handle = i + 1;
            break;
        }
    }
    pthread_mutex_unlock(&tests_lock);

    if (handle == 0 || pthread_create(&test->thread, NULL, run_test, test) != 0) {
        if (handle != 0) {
            pthread_mutex_lock(&tests_lock);
            tests[handle - 1] = NULL;
            pthread_mutex_unlock(&tests_lock);
        }
        (*env)->DeleteGlobalRef(env, test->monitor);
        if (test->datacenter != NULL) {
            (*env)->DeleteGlobalRef(env, test->datacenter);
        }
        (*env)->DeleteGlobalRef(env, test->host);
        free(test);
        return 0;
    }
    return handle;
}

JNIEXPORT void JNICALL
Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1destroy(JNIEnv *env, jobject monitor, jint handle) {
    if (handle < 1 || handle > MAX_TESTS) {
        return;
    }
    pthread_mutex_lock(&tests_lock);
    latency_test *test = tests[handle - 1];
    tests[handle - 1] = NULL;
    pthread_mutex_unlock(&tests_lock);
    if (test == NULL) {
        return;
    }
    pthread_join(test->thread, NULL);
    (*env)->DeleteGlobalRef(env, test->monitor);
    if (test->datacenter != NULL) {
        (*env)->DeleteGlobalRef(env, test->datacenter);
    }
    (*env)->DeleteGlobalRef(env, test->host);
    free(test);
}
