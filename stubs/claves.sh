#!/usr/bin/env bash
# Hace con keytool, bajo target/, lo que necesitan el servidor de pruebas y los tests:
# servidor.p12 (clave TLS del servidor, que los tests usan tambien como almacen de confianza),
# cliente.p12 (certificado de firma "cliente", que hace tambien de almacen Windows-MY) y el token
# de SoftHSM2 (la tarjeta PKCS#11) con ese mismo certificado. Contrasena y PIN: 123456.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/softhsm/tokens
rm -rf target/*.p12 target/softhsm/tokens/*
keytool -genkeypair -keyalg RSA -alias servidor -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -validity 30 \
	-storetype PKCS12 -keystore target/servidor.p12 -storepass 123456 -noprompt
keytool -genkeypair -keyalg RSA -alias cliente -dname "CN=Cliente de pruebas" -validity 30 \
	-storetype PKCS12 -keystore target/cliente.p12 -storepass 123456 -noprompt
echo "directories.tokendir = $PWD/target/softhsm/tokens" > target/softhsm/softhsm2.conf
printf 'name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n' > target/softhsm/pkcs11.cfg
export SOFTHSM2_CONF=$PWD/target/softhsm/softhsm2.conf
softhsm2-util --init-token --free --label omel --so-pin 123456 --pin 123456 >/dev/null
keytool -importkeystore -srckeystore target/cliente.p12 -srcstorepass 123456 -srcstoretype PKCS12 \
	-destkeystore NONE -deststoretype PKCS11 -deststorepass 123456 \
	-addprovider SunPKCS11 -providerArg target/softhsm/pkcs11.cfg -noprompt
