#!/bin/sh
# Writes into $1 a test CA and a look-alike, a good and a revoked customer, a message signed by each, and index.txt for openssl ocsp.
set -e
mkdir -p "$1" && cd "$1"
openssl ecparam -name prime256v1 -genkey -noout -out ca.key
openssl req -new -x509 -key ca.key -subj "/O=Test Bank/CN=Test Bank CA" -days 30 -out cacert.pem
printf 'Pay 12 € to Müller' | iconv -f UTF-8 -t UTF-16LE > text
echo "1.4.1.3.6.1.8.56.1.1=ASN1:UTF8String:1001" > good.ext
echo "basicConstraints=CA:FALSE" > revoked.ext

customer() { # name serial subject
    openssl ecparam -name prime256v1 -genkey -noout -out $1.key
    openssl req -new -key $1.key -subj "$3" |
        openssl x509 -req -CA cacert.pem -CAkey ca.key -set_serial $2 -days 30 -extfile $1.ext -out $1.pem
    openssl cms -sign -nodetach -binary -outform DER -in text -signer $1.pem -inkey $1.key | base64 -w0 > $1.b64
}
customer good 1 "/O=Test Bank/OU=Customers/CN=Ali Rezaei"
customer revoked 2 "/O=Test Bank/CN=Sara Karimi"
openssl req -new -x509 -key good.key -subj "/O=Test Bank/CN=Test Bank CA" -out other.pem
printf 'V\t301231000000Z\t\t01\tunknown\t/CN=good\nR\t301231000000Z\t261201000000Z\t02\tunknown\t/CN=revoked\n' > index.txt
