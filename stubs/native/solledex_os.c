/*
 * Stand-in for the native library solledex_os (libsolledex_os.so) behind
 * com.solledex.jni.MDBSystem, which is not in this source and cannot be had.
 * getHardwareAddress returns this host's MAC addresses as java.net sees them: the link-layer
 * address (getifaddrs) of each interface that holds an IPv4 or IPv6 address, in the form
 * NetworkInterfaceWrapper.collectMacAddresses produces: lower-case hex without separators,
 * 1 to 6 bytes, all-zero (loopback) addresses left out, each address once.
 */
#include <jni.h>
#include <ifaddrs.h>
#include <netpacket/packet.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>

static int has_ip(struct ifaddrs *list, const char *name)
{
    for (struct ifaddrs *a = list; a != NULL; a = a->ifa_next)
        if (a->ifa_addr != NULL && strcmp(a->ifa_name, name) == 0
                && (a->ifa_addr->sa_family == AF_INET || a->ifa_addr->sa_family == AF_INET6))
            return 1;
    return 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_solledex_jni_MDBSystem_getHardwareAddress(JNIEnv *env, jclass cls)
{
    char found[64][13];
    int count = 0;
    struct ifaddrs *list = NULL;
    if (getifaddrs(&list) != 0)
        list = NULL;
    for (struct ifaddrs *a = list; a != NULL && count < 64; a = a->ifa_next) {
        if (a->ifa_addr == NULL || a->ifa_addr->sa_family != AF_PACKET || !has_ip(list, a->ifa_name))
            continue;
        struct sockaddr_ll *ll = (struct sockaddr_ll *) a->ifa_addr;
        int zero = 1, dup = 0, i;
        if (ll->sll_halen < 1 || ll->sll_halen > 6)
            continue;
        char hex[13];
        for (i = 0; i < ll->sll_halen; i++) {
            sprintf(hex + i * 2, "%02x", ll->sll_addr[i]);
            zero &= ll->sll_addr[i] == 0;
        }
        for (i = 0; i < count; i++)
            dup |= strcmp(found[i], hex) == 0;
        if (!zero && !dup)
            strcpy(found[count++], hex);
    }
    if (list != NULL)
        freeifaddrs(list);
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, found[i]));
    return result;
}
