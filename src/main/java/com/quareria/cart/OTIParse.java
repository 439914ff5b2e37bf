/*
 * Checks a decoded card read held in a CardInfo and passes acceptable reads to CardService for
 * validation, holding the BusinessLogic monitor throughout. Employee mode copies all2 into
 * cardInfo and skips the rejection checks. Other reads are rejected when command is 3 with status
 * 1, when the track 2 length is zero, when track 1 data is empty, or when the printed KSN is the
 * zero string. Each rejection logs, calls tryagain and counts in swipeRejectedCount.
 */
package com.quareria.cart;

class OTIParse {


    private CardService cardService = null;
    String server="";
    int serial = 0;

    private boolean encrypted;

    BusinessLogic kserver;
    public OTIParse(BusinessLogic kserver,boolean encrypted) {
        this.kserver = kserver;
        this.encrypted = encrypted;

    }






    char hexToChar(String hex)
    {
        int num = Integer.parseInt(hex, 16);

        System.out.println("Hex value is "+num);
        return (char)num;
    }

    /**
     * Returns true when the read was rejected or validation ran, and false when no accept
     * condition held or CardService threw. Each accepted read builds a new CardService with the
     * current serial and filesPath, and the result of validate_card is not checked.
     */
    public boolean processData(CardInfo rideTech) {


        synchronized (kserver) {

            if (kserver.isEmployee) {
                rideTech.cardInfo = rideTech.all2;
            } else {

                if ((rideTech.command == 3) && (rideTech.status == 1)) {
                    kserver.log("IDTech: Rejected A: " + rideTech.all2);
                    kserver.tryagain();
                    kserver.swipeRejectedCount++;
                    return true;
                }
                if ((rideTech.Track2Length == 0) || (rideTech.Track1Data.length == 0) || (rideTech.printbuff(rideTech.KSN).equals("00000000000000000000"))) {
                    kserver.log("OTITech: Rejected B: " + rideTech.all2);

                    kserver.swipeRejectedCount++;
                    kserver.tryagain();
                    return true;
                }

            }


            if (((rideTech.command == 3) && (rideTech.status == 0) && (rideTech.packet_dl > 3)) || (rideTech.contactless) || (kserver.isEmployee)) {
                try {
                    serial =  kserver.serial;
                    cardService =  new CardService( kserver, serial,kserver.filesPath);

                    cardService.validate_card(encrypted, "IDTechVivo", rideTech.cardInfo, rideTech.cardNumber,rideTech.firstName,rideTech.lastName,rideTech.exp,rideTech.toJSON(),rideTech.contactless);

                    return true;
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }



        }

        return false;
    }

}
